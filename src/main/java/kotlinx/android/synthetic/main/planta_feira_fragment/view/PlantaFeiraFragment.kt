package kotlinx.android.synthetic.main.planta_feira_fragment.view

import android.view.View
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.model.ImageMap

// As propriedades que o kotlin-android-extensions gerava para o layout planta_feira_fragment
val View.mImageMap: ImageMap get() = findViewById(R.id.mImageMap)
