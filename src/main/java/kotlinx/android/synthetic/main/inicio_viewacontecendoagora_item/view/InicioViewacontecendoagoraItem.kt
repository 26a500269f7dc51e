/*
 * Extension properties for the views of an inicio_viewacontecendoagora_item row: the activity,
 * title, time and place texts and the content layout. Each read looks the view up again with
 * findViewById, so code that reads them often repeats the lookup.
 */
package kotlinx.android.synthetic.main.inicio_viewacontecendoagora_item.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import br.com.bratevan.abitrigo2019.R

// As propriedades que o kotlin-android-extensions gerava para o layout inicio_viewacontecendoagora_item
val View.tvAtivAA: TextView get() = findViewById(R.id.tvAtivAA)
val View.tvTituloAA: TextView get() = findViewById(R.id.tvTituloAA)
val View.tvHorarioAA: TextView get() = findViewById(R.id.tvHorarioAA)
val View.tvLocalAA: TextView get() = findViewById(R.id.tvLocalAA)
val View.layoutcontent: ConstraintLayout get() = findViewById(R.id.layoutcontent)
