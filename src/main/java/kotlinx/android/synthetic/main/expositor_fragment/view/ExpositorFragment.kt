package kotlinx.android.synthetic.main.expositor_fragment.view

import android.view.View
import android.widget.ListView
import android.widget.TextView
import br.com.bratevan.abitrigo2019.R

// As propriedades que o kotlin-android-extensions gerava para o layout expositor_fragment
val View.listView: ListView get() = findViewById(R.id.listView)
/**
 * These lookups search the receiver view, which must hold the expositor_fragment layout.
 */
val View.tvPrimeiraRequisicao: TextView get() = findViewById(R.id.tvPrimeiraRequisicao)
val View.tvSemResultados: TextView get() = findViewById(R.id.tvSemResultados)
