/*
 * Extension properties that find the anuncio_viewvideo layout's progress bar, skip button, player
 * view and sound button on any View by id; each read calls findViewById again, with nothing
 * cached.
 */
package kotlinx.android.synthetic.main.anuncio_viewvideo.view

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import br.com.bratevan.abitrigo2019.R
import com.google.android.exoplayer2.ui.PlayerView

// As propriedades que o kotlin-android-extensions gerava para o layout anuncio_viewvideo
val View.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val View.btPularVideo: Button get() = findViewById(R.id.btPularVideo)
val View.videoView: PlayerView get() = findViewById(R.id.videoView)
val View.btSom: ImageButton get() = findViewById(R.id.btSom)
