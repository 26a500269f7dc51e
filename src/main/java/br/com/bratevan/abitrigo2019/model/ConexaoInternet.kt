/*
 * Checks whether the device reports an active network and, when it does not, shows a notice
 * inflated from R.layout.viewsemconexao inside the given container. The notice fades in over 700
 * ms, and a fade-out starts 3500 ms after the call and ends at 4200 ms. isOnline queries
 * ConnectivityManager anew on every read; ConexaoServidor and ControladorViewBanner call it before
 * they do any network work. The two overloads differ only in the LayoutParams type they give the
 * notice, which must match the parent class.
 */
package br.com.bratevan.abitrigo2019.model

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout

import br.com.bratevan.abitrigo2019.R

@Suppress("DEPRECATION")
class ConexaoInternet(// Referencia para o contexto do Android.
    private val mcontext: Context
) {

    /**
     * Renaming the getter stops it clashing on the JVM with the explicit isOnline() function,
     * which compiles to the same signature.
     */
    @get:JvmName("estaOnline")
    val isOnline: Boolean
        get() {
            val cm = mcontext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInf = cm.activeNetworkInfo
            // Online means only that an active network is reported; its connection state is not
            // checked.
            return netInf != null
        }

    // Kotlin and Java callers also ask for it as isOnline()
    fun isOnline() = isOnline

    fun mostrarAvisoSemInternet(layout: ConstraintLayout){

        if(!isOnline) {

            // Inflating with a null parent drops the root's XML layout params, so they are set by
            // hand below. The cast throws if the layout's root is not a RelativeLayout.
            val view = View.inflate(mcontext, R.layout.viewsemconexao, null)
            val noInternet: RelativeLayout

            noInternet = view as RelativeLayout
            noInternet.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            layout.addView(noInternet)

            val animShowNoInternet =
                noInternet.animate().alpha(1f)
            animShowNoInternet.duration = 700

            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one, such as the main thread.
            Handler().postDelayed({
                val animHideNoInternet =
                    noInternet.animate().alpha(0f)
                animHideNoInternet.duration = 700
            }, 3500)
        }
    }

    fun mostrarAvisoSemInternet(layout: RelativeLayout) {
        if(!isOnline) {

            val view = View.inflate(mcontext, R.layout.viewsemconexao, null)
            val noInternet: RelativeLayout

            noInternet = view as RelativeLayout
            noInternet.layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            layout.addView(noInternet)

            val animShowNoInternet =
                noInternet.animate().alpha(1f)
            animShowNoInternet.duration = 700

            Handler().postDelayed({
                val animHideNoInternet =
                    noInternet.animate().alpha(0f)
                animHideNoInternet.duration = 700
            }, 3500)
        }
    }
}
