package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.bean.Timeline
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.interfaces.RecyclerItemTouchHelper
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.TimelineApoio
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.squareup.picasso.Picasso

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class InicioFragment : Fragment()
, DelegateAtividadePrincipal
, RecyclerItemTouchHelper.RecyclerItemTouchHelperListener
{


    private var viewListaTimeline : View? = null
    var listaPosts: ArrayList<Timeline?> = ArrayList()
    lateinit var mcontext: Context
    private var datasource: DBAdapter? = null
    private var objectMapper: ObjectMapper = ObjectMapper()
    var arrayListDestaques: ArrayList<Destaques>? = null
    private var listaAA: ArrayList<Programa>? = null
    private var listaTodasAtiv: ArrayList<Programa>? = null

    private fun getRecyclerItemTouchHelper() {

        // Swipe is LEFT only, and no drag directions are set. The callback gets listaPosts itself,
        // so the list should be replaced in place and not reassigned after attaching.
        val itemTouchHelperCallback = RecyclerItemTouchHelper(mcontext, 0, ItemTouchHelper.LEFT, listaPosts, this)
        ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(viewListaTimeline!!.findViewById(R.id.recycleViewTimeline) as RecyclerView)
    }

    private fun setarHeaderComentar(imageview: ImageView, textViewIniciais: TextView, textViewMsg: TextView, constraintHeaderComentar: ConstraintLayout) {
        // There must be a stored user for the login id, otherwise the !! below throws.
        val usuario = datasource!!.buscarUsuario(ClasseApoio(mcontext).idDeLogin())
        ClasseApoio(mcontext).fotoOuIniciaisDoUsuario(usuario!!, textViewIniciais, imageview)

        // fotoOuIniciaisDoUsuario leaves the initials empty when a photo is shown, so an empty
        // text hides the initials view.
        if (textViewIniciais.text.isEmpty()) {
            textViewIniciais.visibility = View.GONE
        }
        else{
            textViewIniciais.visibility = View.VISIBLE
        }
        textViewMsg.text = getString(R.string.Noquevocêestápensandoagora_)
        constraintHeaderComentar.setOnClickListener {

            val b = Bundle()
            b.putBoolean("fazerPostagem", true)
            ClasseApoio(mcontext).irFragment(TimelineEscreverFragment(), b)
        }


    }

    @Throws(IOException::class)
    private fun temListaDeAtividadesAcontecendoAgora(): Boolean {

        // This returns true only if at least one activity's interval contains the current date. It
        // also rebuilds listaAA and listaTodasAtiv as a side effect.
        var listaTodosItens = arrayListOf<Programa>()
        val ss = datasource!!.buscarJson("Programacao")
        if (ss.isNotEmpty()){
            // Element 1 of the stored result holds the JSON payload. The cast to ArrayList depends
            // on Jackson building an ArrayList for a List target.
            listaTodosItens = objectMapper.readValue(ss[1], object : TypeReference<List<Programa>>() {}) as ArrayList<Programa>
        }
        var listaIdsTitulo = ArrayList<String>()
        // listaAA is reset on every call. listaTodasAtiv is replaced only when there are items, so
        // with no stored programme it keeps its earlier contents.
        listaAA = arrayListOf<Programa>()
        if (listaTodosItens.isNotEmpty()){
            listaTodasAtiv = arrayListOf<Programa>()

            for (item in listaTodosItens) {
                if (ClasseApoio(null).dataAtualNoIntervalo(item)) {
                    listaTodasAtiv!!.add(item)
                    // An item is kept when its subtitle is empty or equals its title. Items whose
                    // subtitle differs from the title are skipped in listaAA but still go into
                    // listaTodasAtiv.
                    if (item.subtitulo!!.isNotEmpty() && (item.subtitulo!! == item.titulo!!)){
                        // The first item with a given id wins. Later items with the same id that
                        // are also active now are dropped from listaAA.
                        if (!listaIdsTitulo.contains(item.id)) {
                            listaIdsTitulo.add(item.id!!)
                            item.let { listaAA!!.add(it) }
                        }
                    }else
                    if (item.subtitulo!!.isEmpty()){
                        if (!listaIdsTitulo.contains(item.id!!)) {
                            listaIdsTitulo.add(item.id!!)
                            item.let { listaAA!!.add(it) }
                        }

                    }
                }
            }
        }

        return listaAA!!.size > 0
    }



    inner class PagerDestaquesAdapter(pager: ViewPager) : PagerAdapter() {
        private var mLayoutInflater: LayoutInflater =
            mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getCount(): Int {
            return arrayListDestaques!!.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = mLayoutInflater.inflate(R.layout.inicio_viewdestaque_item, container, false)
            var positionNova : Int


            // Position 0 shows the second-to-last item and the last position shows item 1, so the
            // list's first and last entries act as padding copies for the wraparound. With 5
            // items, position 0 shows index 3 and position 4 shows index 1. This needs at least 2
            // items, or index size-2 is negative.
            if (position == 0){
                positionNova = arrayListDestaques!!.size -2

            }else
            if (position == arrayListDestaques!!.size - 1){
                positionNova = 1

            }else
            positionNova = position
            val destaque = arrayListDestaques!![positionNova]
                // A highlight that has a video shows the thumbnail button, which opens
                // VideosFragment with urlVideo passed as "idCanal". Without a video, the image
                // loads into ivimgdestaque, falling back to the detail-screen background on error.
                if(destaque.urlVideo!=null && destaque.urlVideo!!.isNotEmpty()){
                    view.findViewById<ImageButton>(R.id.btThumb).visibility =
                        View.VISIBLE
                    Picasso.get().load(destaque.imagem).fit().centerInside().error(R.color.transparente)
                        .into(view.findViewById<ImageButton>(R.id.btThumb))
                    view.findViewById<ImageButton>(R.id.btThumb).setOnClickListener { v->
                        ClasseApoio(mcontext).irFragment(
                            VideosFragment(),
                            Bundle().apply { putString(
                                "idCanal",
                                destaque.urlVideo
                            ) }
                        )
                    }
                }
                else{
                    view.findViewById<ImageButton>(R.id.btThumb).visibility =
                        View.GONE
                    Picasso.get().load(destaque.imagem).error(VerificaDrawable().getDrawable(mcontext, R.drawable.fundo_teladetalhes))
                        .into(view.findViewById<ImageView>(R.id.ivimgdestaque))
                }
                view.findViewById<TextView>(R.id.tvtitulodestaque).text = destaque.label

                val metrics = mcontext.resources.displayMetrics
                val imgwidth = metrics.widthPixels
                // The height keeps a 375:280 width-to-height ratio, scaled to the screen width.
                // For a 1080px-wide screen the height is 1080 * 280 / 375 = 806px. Both sides go
                // through dipToPixels, so display density cancels out.
                val imgheight = imgwidth * ClasseApoio(mcontext).dipToPixels(280F) / ClasseApoio(mcontext).dipToPixels(375F)
                // This resizes the ViewPager container itself, not the page view. Every
                // instantiated page writes the same size to it.
                val params: ViewGroup.LayoutParams = container.layoutParams
                params.width = imgwidth
                params.height = imgheight.toInt()
                container.layoutParams = params
                    container.addView(view)

            view.findViewById<ImageView>(R.id.ivimgdestaque).setOnClickListener {
                // nomeFragmentAd must be non-null here, otherwise a tap throws. An empty value
                // makes the tap do nothing.
                if (destaque.nomeFragmentAd!!.isNotEmpty()) {
                    val b = Bundle()
                    b.putBoolean("voltarParaPrimeiraAba", true)
                    b.putString("aba", destaque.nomeFragmentAd)
                    // This opens a fresh InicioFragment told to return to the first tab and pass
                    // along the target tab name.
                    ClasseApoio(mcontext).irFragment(InicioFragment(), b)
                }


            }
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            (container as ViewPager).removeView(`object` as View)
        }

        init {

            pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageSelected(position: Int) {}

                // The first and last pages repeat the opposite ends, so jump back to loop around
                override fun onPageScrollStateChanged(state: Int) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        // This jump has to run only when the pager is idle. Jumping during a
                        // scroll would cut the swipe animation short. Passing false to
                        // setCurrentItem swaps pages without animation, so the loop cannot be
                        // seen.
                        val ultima = count - 1
                        if (pager.currentItem == 0) {
                            pager.setCurrentItem(ultima - 1, false)
                        } else if (pager.currentItem == ultima) {
                            pager.setCurrentItem(1, false)
                        }
                    }
                }
            })
        }
    }

    inner class Destaques {
        var keyinicial: String? = null
        var valueinicial: String? = null
        var label: String? = null
        var imagem: String? = null
        var nomeFragmentAd: String? = null
        var urlVideo: String? = null
    }

    @Throws(IOException::class, JSONException::class)
    private fun setPost(joTM: JSONObject): Timeline {

        // Jackson maps the flat fields first. The nested user, likes and comments are then filled
        // in from the raw JSON. getJSONObject and getJSONArray throw JSONException if these keys
        // are missing.
        val t = objectMapper.readValue(joTM.toString(), Timeline::class.java)
        var jo: JSONObject? = null

        jo = joTM.getJSONObject("dicUsuario")
        t.setUsuarioPost(objectMapper.readValue(jo.toString(), Usuario::class.java))
        val jaCur = joTM.getJSONArray("arCurtidas")
        val listaCur = arrayListOf<Usuario>()
        for (j1 in 0 until jaCur.length()) {
            jo = jaCur.getJSONObject(j1)
            val u = objectMapper.readValue(jo.toString(), Usuario::class.java)
            listaCur.add((u))
        }
        t.setListaCurtidas(listaCur)
        val jaComentarios = joTM.getJSONArray("arComentarios")
        t.setListaComentarios(TimelineApoio(mcontext).setListaComentariosDeJsonArray(jaComentarios))
        return t
    }

}
