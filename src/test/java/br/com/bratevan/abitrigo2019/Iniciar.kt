package br.com.bratevan.abitrigo2019

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start, with Robolectric as the host: `mvn -B test -Dtest=Iniciar` (not part of the default
 * run). Starts the stand-in server, builds the launcher activity from the manifest, lets its time
 * pass, follows each activity it starts and saves a picture of each screen in target/telas/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class Iniciar {

    @get:Rule
    val servidor = ServidorDeTeste()

    @Test
    fun iniciar() {
        val app = RuntimeEnvironment.getApplication()
        // Null when the manifest has no launcher activity, and then the loop never runs.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val pasta = File("target/telas").apply { mkdirs() }
        var n = 1
        // At most 10 screens, so activities that keep starting one another still end the run.
        while (intent != null && n <= 10) {
            val classe = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val atividade = Robolectric.buildActivity(classe, intent).setup().get()
            // lets the screen's timers and the server's answers arrive
            for (i in 1..8) {
                Thread.sleep(500)
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            }
            val tela = atividade.window.decorView
            // Needs a laid-out decor view, because a width or height of zero makes createBitmap
            // throw.
            val bitmap = Bitmap.createBitmap(tela.width, tela.height, Bitmap.Config.ARGB_8888)
            tela.draw(Canvas(bitmap))
            // The names look like 01-<class>.png, and the two-digit prefix keeps the files in
            // start order.
            val arquivo = File(pasta, "%02d-%s.png".format(n++, classe.simpleName))
            arquivo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("tela: " + arquivo.path)
            // The next activity this one started, or null to stop.
            intent = shadowOf(atividade).nextStartedActivity
        }
    }
}
