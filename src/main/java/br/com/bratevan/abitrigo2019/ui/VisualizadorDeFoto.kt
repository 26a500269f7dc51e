/*
 * Full-screen fragment that shows the photo at the URL in the strFoto argument inside a zoomable
 * PhotoView. On creation it lets the host AtividadePrincipal rotate freely, shows that activity's
 * toolbar with the singleton's title and hides the drawer indicator. Its options menu is emptied.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

class VisualizadorDeFoto : Fragment() {
    private var mcontext: Context? = null
    private  var rootView: View? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val atividade: AtividadePrincipal
        rootView = inflater.inflate(R.layout.visualizadordefotofragment, container, false)
        setHasOptionsMenu(true)
        mcontext = activity!!

        // Setando titulo da ActionBar

        atividade = activity as AtividadePrincipal
        atividade.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)


        val toolbar = atividade.toolbar
        toolbar!!.visibility = View.VISIBLE

        atividade.title = MeuSingleton.getInstance().tituloBarra

        val mDrawerToggle = atividade.mDrawerToggle

        mDrawerToggle!!.setDrawerIndicatorEnabled(false)

        val bundle = arguments
        var foto: RequestCreator
        // Arguments must exist, since bundle!! throws otherwise; a null or empty strFoto leaves
        // the PhotoView without an image.
        if(!bundle!!.getString("strFoto").isNullOrEmpty()){
            val strFoto = bundle.getString("strFoto")
            // The flag is set before loading; UsuarioMeuPerfilDadosOnActivityResult1 resets it to
            // false.
            MeuSingleton.getInstance().appFoiParaBackground = true
            foto = Picasso.get().load(strFoto)
            foto.into(rootView!!.findViewById<PhotoView>(R.id.photo_view))
        }

        return rootView
    }


    /**
     * Preparando opção em destaque.(Menu abaixo da toolbar).
     * Método executado antes da criação do Options Menu.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        // Called because setHasOptionsMenu(true) was set; clearing removes all items so none show
        // while the photo is open.
        menu.clear()
    }
}
