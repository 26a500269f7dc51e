/*
 * Shows a floor-plan image downloaded from a URL in the shared singleton's content list and links
 * its hot spots to exhibitor details. onCreateView sets up the toolbar and analytics, takes the
 * first content entry with slug "PL", stores its image URL in strUrlMap and starts
 * TarefaMapaBitmap. The task shows a loading text, fetches and decodes the bitmap off the main
 * thread, then either shows it in mImageMap and calls setMapa to attach the click handler, or
 * shows an error text. Tapping a hot spot opens its bubble, and tapping the bubble opens
 * ExpositoresDetalhesFragment for the matching exhibitor.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.model.ImageMap
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import com.google.firebase.analytics.FirebaseAnalytics

import java.io.IOException
import java.lang.ref.WeakReference
import java.net.SocketTimeoutException
import java.net.URL

import kotlinx.android.synthetic.main.planta_feira_fragment.view.*

class PlantaFeiraFragment : Fragment() {
    // Image URL of the "PL" entry, set before the task starts and read by doInBackground through
    // the fragment reference; stays null when there is no such entry.
    private var strUrlMap: String? = null
    private lateinit var mcontext: Context
    private lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.planta_feira_fragment, container, false)
        mcontext = activity!!
        setHasOptionsMenu(true) // IMPORTANTE PARA CARREGAR O ONPREPAREOPTIONSMENU
        (activity as AtividadePrincipal).mDrawerToggle!!.isDrawerIndicatorEnabled = arguments!!.getBoolean("MenuIconeAtivo")

        (activity as AtividadePrincipal).setTitle(MeuSingleton.getInstance().tituloBarra ?: "")

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(mcontext)
        mFirebaseAnalytics.setCurrentScreen(activity!!, MeuSingleton.getInstance().tituloBarra, "atividadeprincipal")

        // A download starts only when the list is non-empty and holds a "PL" entry; otherwise the
        // view stays as inflated and no click handler is attached.
        if (MeuSingleton.getInstance().listConteudo != null && MeuSingleton.getInstance().listConteudo!!.size > 0) {
            val conteudo = MeuSingleton.getInstance().listConteudo!!.firstOrNull { it.slug == "PL" }
            if (conteudo != null) {
                strUrlMap = conteudo.imagem
                // THREAD_POOL_EXECUTOR runs this alongside other AsyncTasks instead of queueing it
                // on the default serial executor.
                TarefaMapaBitmap(this, mcontext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }

        return rootView
    }

    // A nested class holding only weak references, so a pending download does not keep the
    // fragment or context alive.
    class TarefaMapaBitmap(fragment: PlantaFeiraFragment, context: Context) : AsyncTask<Void, Void, Bitmap>() {
        private val contextRef: WeakReference<Context> = WeakReference(context)
        private val fragmentRef: WeakReference<PlantaFeiraFragment> = WeakReference(fragment)

        override fun onPreExecute() {
            super.onPreExecute()
            // Until onPostExecute runs, the map is hidden and the loading text is shown.
            fragmentRef.get()!!.rootView.findViewById<TextView>(R.id.tvPicasso).text = contextRef.get()!!.resources.getString(R.string.Carregandoplanta___)
            fragmentRef.get()!!.rootView.mImageMap.visibility = View.GONE
        }

        override fun doInBackground(vararg voids: Void): Bitmap? {
            var bmp: Bitmap? = null
            try {
                // If the fragment is gone, null is returned and onPostExecute then exits at its
                // own reference check.
                val fragment = fragmentRef.get() ?: return null
                val urlConnection = URL(fragment.strUrlMap).openConnection()
                // Timeouts are in milliseconds: 2 s to connect and 1 s between reads; a timeout is
                // caught below and leaves bmp null.
                urlConnection.connectTimeout = 2000
                urlConnection.readTimeout = 1000
                urlConnection.connect()

                // decodeStream returns null for data it cannot decode, which leads to the same
                // error text as a failed download.
                bmp = BitmapFactory.decodeStream(urlConnection.inputStream)

            } catch (e: SocketTimeoutException) {
                // SocketTimeoutException is a subclass of IOException, so both branches only log
                // and return null.
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return bmp
        }

        override fun onPostExecute(bitmap: Bitmap?) {
            super.onPostExecute(bitmap)
            // Stops silently when the fragment or context was collected while downloading.
            val fragment = fragmentRef.get() ?: return
            val context = contextRef.get() ?: return
            if (bitmap == null) {
                fragment.rootView.findViewById<TextView>(R.id.tvPicasso).text = context.resources.getString(R.string.Erronodownloaddaimagem_Verifiquesuaconexãocomainternet_)
                fragment.rootView.mImageMap.visibility = View.GONE
            } else {
                fragment.rootView.mImageMap.setImageBitmap(bitmap)
                fragment.rootView.mImageMap.visibility = View.VISIBLE
                // The handler is attached only after the bitmap is shown, so hot spots respond
                // only once the plan has loaded.
                fragment.setMapa()
            }
        }
    }

    private fun setMapa() {
        // Add a click handler to handle clicks on the hot spots.
        rootView.mImageMap.addOnImageMapClickedHandler(object : ImageMap.OnImageMapClickedHandler {
            override fun onImageMapClicked(id: Int, imageMap: ImageMap) {

                // A hot-spot tap only shows its bubble; navigation waits for a tap on the bubble.
                rootView.mImageMap.showBubble(id)
            }

            override fun onBubbleClicked(id: Int) {
                val listExpositoresTotais = MeuSingleton.getInstance().listExpositoresTotais
                if (listExpositoresTotais != null && listExpositoresTotais.size > 0) {
                    // The hot-spot id is compared with the exhibitor id as text, so id 12 matches
                    // "12"; with no match nothing happens.
                    val exp = listExpositoresTotais.firstOrNull { it.id == "$id" } ?: return
                    val bundle = Bundle()
                    bundle.putParcelable("expo", exp)
                    val expositoresFragment = ExpositoresDetalhesFragment()
                    expositoresFragment.arguments = bundle
                    val fragmentManager = activity!!.supportFragmentManager
                    val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.replace(R.id.frame_container, expositoresFragment)
                    // Adding to the back stack lets Back return to the plan.
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                }
            }

        })
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Clearing the menu removes every options item while this fragment is shown.
        menu.clear()
    }


}
