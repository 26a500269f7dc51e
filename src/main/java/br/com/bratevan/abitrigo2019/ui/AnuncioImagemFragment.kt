/*
 * Shows a full-screen ad image from the urlAnuncio argument with the toolbar and menu hidden, then
 * counts down five seconds on the skip button before popping the back stack to telaprincipal. One
 * self-reposting Runnable on mhandler drives the countdown, and onStop cancels it. When opened
 * from ExpositoresFragment, tapping the image opens the matching exhibitor's details.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Expositor
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.DBAdapter

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.squareup.picasso.Picasso

class AnuncioImagemFragment : Fragment(){

    private lateinit var rootView: View
    private lateinit var mcontext:Context

    var mhandler: Handler? = null
    var mrunnable: Runnable? = null

    /**
     * Cancels the pending countdown tick so it does not change the button or pop the back stack
     * after the fragment stops.
     */
    override fun onStop() {
        super.onStop()
        mhandler?.removeCallbacks(mrunnable)
    }



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.anuncio_viewimagem, container, false)
        mcontext=activity!!

        //Instanciando Menu
        setHasOptionsMenu(true)

        (activity as AtividadePrincipal?)!!.toolbar!!.visibility=View.GONE

        // If the image fails to load, the fundo_teladetalhes drawable is shown instead.
        Picasso.get()
            .load(arguments!!.getString("urlAnuncio"))
            .fit()
            .centerInside()
            .error(VerificaDrawable().getDrawable(mcontext,R.drawable.fundo_teladetalhes))
            .into(rootView.findViewById<ImageView>(R.id.imgAnuncio))

        var botao=rootView.findViewById<Button>(R.id.btPular)



        var contagem=5
        botao.text=getString(R.string.segundos,5)
        this.mhandler = Handler()
        // Runs at 0, 1, 2, 3 and 4 seconds with contagem 5 down to 1 to update the label, then at
        // 5 seconds with contagem 0 to pop back to telaprincipal.
        mrunnable = object : Runnable {
            override fun run() {

                when {
                    contagem==0 -> activity!!.supportFragmentManager.popBackStack("telaprincipal",FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    contagem==1 -> rootView.findViewById<Button>(R.id.btPular).text=getString(R.string.Umsegundo)
                    contagem>1 -> rootView.findViewById<Button>(R.id.btPular).text=getString(R.string.segundos,contagem)
                }

                contagem--

                mhandler!!.postDelayed(this, 1000)

                // postDelayed always queues the next tick first, so once contagem drops below zero
                // that queued tick is removed here and the loop ends after the pop.
                if (contagem < 0) {
                    mhandler!!.removeCallbacks(this)
                }
            }
        }
        mhandler!!.postDelayed(mrunnable, 0)

        if(arguments!!.getString("veioDe","")=="ExpositoresFragment") {
            rootView.findViewById<ImageView>(R.id.imgAnuncio).setOnClickListener {


                val dbAdapter = DBAdapter(mcontext)
                val mapper = ObjectMapper()
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

                var list=ArrayList<Expositor>()

                //Montando a lista de Expositor Bons
                val listaJson = dbAdapter.buscarJson("Expositores")

                // An empty result leaves list empty. Otherwise the second entry is parsed as a
                // JSON list of Expositor, and unknown fields are ignored.
                if (listaJson.isEmpty()) {
                } else {
                        list = mapper.readValue(listaJson[1], object:TypeReference<kotlin.collections.List<Expositor>>(){})
                }

                // The first exhibitor whose urlAnuncio equals the ad's URL is used. With no match,
                // a default Expositor is passed on.
                var nome=Expositor()
                for(i in list){
                    if(i.urlAnuncio==arguments!!.getString("urlAnuncio")) {
                        nome = i
                        break
                    }
                }


                var args=Bundle()
                args.putParcelable("expo",nome)
                args.putString("veioDe","AnuncioVídeo")


                var fragment=ExpositoresDetalhesFragment()
                fragment.arguments=args
                var fragmentManager = activity!!.supportFragmentManager.beginTransaction()
                fragmentManager.replace(R.id.frame_container, fragment)
                // Adding to the back stack lets Back undo this replace and show the ad screen
                // again.
                fragmentManager.addToBackStack(null)
                fragmentManager.commit()
            }
        }

        return rootView

    }


    /**
     * Clearing the menu keeps the activity's option items hidden while the ad is shown.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.clear()
    }
}
