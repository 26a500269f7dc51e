/*
 * Displays a PDF downloaded from the web inside a PDFView and clears the app bar menu.
 * onCreateView sets the drawer indicator and title. It then finds the entry in MeuSingleton's
 * listConteudo whose slug equals the "slug" argument and starts TarefaPdfBitmap with its site URL
 * on the thread pool executor. The task opens the stream in the background and loads it into the
 * view on the main thread.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import com.github.barteksc.pdfviewer.PDFView
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.URL

class PDFFragment : Fragment() {

    private lateinit var rootview: View
    private var mcontext : Context? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Carrega o fragmento
        rootview = inflater.inflate(R.layout.pdf_fragment, container, false)
        mcontext = activity!!

        setHasOptionsMenu(true)

        //noinspection ConstantConditions
        (activity as AtividadePrincipal).mDrawerToggle!!.isDrawerIndicatorEnabled = arguments!!.getBoolean("MenuIconeAtivo")

        // Muda o titulo na barra
        if (MeuSingleton.getInstance().tituloBarra !=null)
            (activity as AtividadePrincipal).title = MeuSingleton.getInstance().tituloBarra
        else
            (activity as AtividadePrincipal).title = ""


        // Nothing is downloaded when the content list or the slug is absent or no entry matches.
        // Only the first matching entry is loaded.
        if (MeuSingleton.getInstance().listConteudo != null) {
            if (arguments!!.getString("slug")!=null) {
                for (cnt in MeuSingleton.getInstance().listConteudo!!) {
                    if (cnt.slug == arguments!!.getString("slug")) {
                        TarefaPdfBitmap(mcontext!!, URL(cnt.site), rootview.findViewById(R.id.pdfDoc)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        break
                    }
                }
            }
        }

        //Firebase inicio
        val mContext : Context = mcontext!!
        val vFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext)
        vFirebaseAnalytics.setCurrentScreen(
                activity!!,
                "PDF",
                "atividadeprincipal"
        )
        //Firebase fim
        return rootview
    }


    class TarefaPdfBitmap internal constructor(
            context : Context,
            private val url: URL,
            pdfView: PDFView) : AsyncTask<Void, Void, InputStream?>() {

        // Evita referencia forte do activity/fragment
        private var pdfViewRef: WeakReference<PDFView>? = null
        private var contextRef: WeakReference<Context>? = null

        init {
            contextRef = WeakReference(context)
            pdfViewRef = WeakReference(pdfView)
        }

        /**
         * Runs off the main thread. Returns an open buffered stream, or null when opening the
         * connection fails with IOException.
         */
        override fun doInBackground(vararg voids: Void?): InputStream? {
            return try {
                val urlConnection = url.openConnection()
                BufferedInputStream(urlConnection.inputStream)
            } catch (e : IOException) {
                //Lida com a falha de baixa
                null
            }
        }

        override fun onPostExecute(result : InputStream?) {
            super.onPostExecute(result)

            // carrega o PDF no PDFView
            pdfViewRef!!.get()?.fromStream(result)?.load()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Removes every item, so this screen shows no menu actions.
        menu.clear()
    }

}
