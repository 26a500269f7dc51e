/*
 * Supplies a list of exhibitors (Expositor) whose first row can be a carousel of highlighted
 * exhibitors instead of a plain row. getCount and getItem read either the full list or
 * listaPesquisas, depending on the pesquisando flag that pesquisar sets after filtering by
 * accent-free company name or stand and notifying the list. getView builds either the carousel row
 * or an exhibitor row with logo, sponsor type, alphabetical section header and a favorite toggle
 * kept through DBAdapter. The inner PagerDestaquesAdapter wraps around by using clone pages at
 * both ends and advances every 5 seconds. Taps on a highlight go to the delegate given to
 * setListener.
 */
package br.com.bratevan.abitrigo2019.model

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Expositor
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable

import com.squareup.picasso.Picasso

import java.text.Normalizer
import java.util.Locale

/**
 * Classe para configurar o Adapter que manipulará a tabela de Expositores
 */
class ExpositorAdapter(private val mcontext: Context, private val expositores: ArrayList<Expositor>, listDestaques: ArrayList<Expositor>?) : BaseAdapter() {
    private val inflater: LayoutInflater
    /**
     * True while a non-empty search is active; it switches getCount, getItem and getItemViewType
     * from expositores to listaPesquisas.
     */
    private var pesquisando: Boolean
    /**
     * Search results, rebuilt on each pesquisar call and shared with callers through this public
     * property.
     */
    val listaPesquisas: ArrayList<Expositor>
    /**
     * Highlights for the carousel, with clone pages at both ends; a null constructor argument
     * becomes an empty list, which removes the carousel row.
     */
    private var listDestaques = ArrayList<Expositor>()

    /**
     * Receives highlight taps; it must be set before any highlight is tapped, because the carousel
     * click calls it with !!.
     */
    private var listener: ExpositorAdapterDelegate? = null

    fun setListener(listener: ExpositorAdapterDelegate) {
        this.listener = listener
    }

    /**
     * Finds only the carousel views when typecell is 0 and only the exhibitor-row views otherwise;
     * the rest stay null, so getView unwraps them with !! according to the type.
     */
    class ViewHolder(view: View, typecell: Int) {
        //definição dos componentes inflados dos cells com os mesmos id definidos nos layouts xml
        val ivLogo = if (typecell == 0) null else view.findViewById<ImageView>(R.id.imagemLogoExp)
        val tvEstande = if (typecell == 0) null else view.findViewById<TextView>(R.id.tvEstandeExp)
        val tvEmpresa = if (typecell == 0) null else view.findViewById<TextView>(R.id.item_tvNomeExp)
        val cbVisitar = if (typecell == 0) null else view.findViewById<ImageButton>(R.id.cbVisitar)
        val tvSecao = if (typecell == 0) null else view.findViewById<TextView>(R.id.tvSecao)
        val secao = if (typecell == 0) null else view.findViewById<LinearLayout>(R.id.section)
        val tvPatrocinio = if (typecell == 0) null else view.findViewById<TextView>(R.id.tvtipoPatrocinador)
        val ivPatrocinio = if (typecell == 0) null else view.findViewById<ImageView>(R.id.ivPatrocinador)
        val viewPagerDestaques = if (typecell == 0)view.findViewById<ViewPager>(R.id.viewPagerdestaques) else null
        val btEsq = if (typecell == 0)view.findViewById<ImageButton>(R.id.btslideesq) else null
        val btdir = if (typecell == 0)view.findViewById<ImageButton>(R.id.btslidedir) else null
    }

    init {
        this.inflater = LayoutInflater.from(mcontext)
        pesquisando = false
        this.listaPesquisas = ArrayList()
        this.listDestaques = listDestaques ?: ArrayList<Expositor>()
    }

    companion object {
        /**
         * NFD splits each accented letter into its base letter plus a combining mark, and the
         * regex deletes those marks, so "Café" becomes "Cafe".
         */
        fun removerAcentos(string: String): String {
            val string1 = Normalizer.normalize(string, Normalizer.Form.NFD)
            return string1.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        }
    }

    override fun getCount(): Int {
        if (pesquisando) return this.listaPesquisas.count()

        return this.expositores.count()
    }

    /**
     * Returns the row's exhibitor even for the carousel row, so the exhibitor at position 0 is not
     * drawn when the carousel takes that row.
     */
    override fun getItem(position: Int): Any {
        if (pesquisando) return this.listaPesquisas[position]

        return this.expositores[position]

    }

    override fun getItemId(position: Int): Long {
        return 0

    }

    /**
     * Type 0 is the carousel row: it is used only at position 0, only when no search is running
     * and only when highlights exist. Every other case is an exhibitor row, type 1.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            if (pesquisando || this.listDestaques.isEmpty()) {
                1
            }else{
                0
            }
        }else{
            1
        }
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        var convertView = convertView


        val viewType = this.getItemViewType(position)

        if (viewType == 0) {
            // A new layout is inflated on every call; convertView is only overwritten, and the
            // holder is stored in its tag.
            convertView = inflater.inflate(R.layout.inicio_viewdestaque, viewGroup, false)
            val holder = ViewHolder(convertView!!, viewType)
            convertView.tag = holder

            //Ajustar a largura do viewpager de destaques
            val metrics = mcontext.resources.displayMetrics
            val screenWidth = metrics.widthPixels
            val layout = convertView.layoutParams
            // The carousel row spans the full screen width and is 240 dp tall, converted to pixels
            // by ClasseApoio.
            layout.width = screenWidth
            layout.height = ClasseApoio(mcontext).dipToPixels(240f).toInt()
            convertView!!.layoutParams = layout

            //E configurar o pager
            convertView!!.setBackgroundColor(VerificaColor().getColor(mcontext,R.color.corFundo))
            val adapter = PagerDestaquesAdapter(holder.viewPagerDestaques!!)
            holder.viewPagerDestaques.adapter = adapter
            // Page 0 is a clone of the last real highlight, so the pager starts on page 1, the
            // first real one.
            holder.viewPagerDestaques.setCurrentItem(1, false)

            //create timer to start slide
            val han = Handler()
            // Moves the pager one page forward after 5 seconds; the pager's idle listener then
            // schedules the following advances.
            han.postDelayed(object : Runnable {
                override fun run() {
                    holder.viewPagerDestaques.setCurrentItem(holder.viewPagerDestaques.currentItem +1 ,true)
                    han.postDelayed(this ,5000)
                    han.removeCallbacks(this)
                }
            },5000)
            // With a single highlight the arrows are hidden, and instantiateItem does no
            // wrap-around remapping.
            if(listDestaques.size == 1){
                holder.btdir!!.visibility = View.GONE
                holder.btEsq!!.visibility = View.GONE
            }
            holder.btdir!!.setOnClickListener {
                holder.viewPagerDestaques.setCurrentItem(holder.viewPagerDestaques.currentItem + 1)
            }
            holder.btEsq!!.setOnClickListener {
                holder.viewPagerDestaques.setCurrentItem(holder.viewPagerDestaques.currentItem - 1)
            }

        } else {
            //definicao dos componentes liberados para manipulação de cada cell
            convertView = inflater.inflate(R.layout.expositor_item, viewGroup, false)
            val holder = ViewHolder(convertView!!, viewType)
            convertView.tag = holder

            //atualizar dados das organizacoes apresentadas em cada cell
            val exp = getItem(position) as Expositor
            holder.tvEmpresa!!.setText(exp.empresa)
            val eststr = mcontext.resources.getString(R.string.Estande_, exp.estande)
            holder.tvEstande!!.setText(eststr)
            // The sponsor type must be non-null; an empty value leaves the text blank and hides
            // the sponsor icon.
            var htm: String = exp.tipoPatrocinador!!
            if (htm.length > 0) {
                htm = htm.trim()
            }
            holder.tvPatrocinio!!.setText(htm)
            holder.ivPatrocinio!!.visibility = if (exp.tipoPatrocinador!!.length == 0) View.GONE else View.VISIBLE
            // Shows the gray placeholder and cancels any pending Picasso load for this ImageView
            // before a new logo is requested; the placeholder remains when logotipo is empty.
            holder.ivLogo!!.setImageDrawable(VerificaDrawable().getDrawable(mcontext, R.drawable.bordacinza6e_fundobranco))
            Picasso.get().cancelRequest(holder.ivLogo)


            if (exp.logotipo!!.length > 0) {

                Picasso.get().load(exp.logotipo)
                        .fit().centerInside()
                        .error(VerificaDrawable().getDrawable(mcontext, R.drawable.bordacinza6e_fundobranco))
                        .into(holder.ivLogo)
            }
            //Verificar se a mudança de sessão deve ser apresentada
            val letraAtual = exp.empresa!!.toUpperCase().firstOrNull()

            // A letter header shows on the first row and wherever the first letter changes from
            // the previous item, e.g. "Beta" after "Alfa" shows "B" while "Bolo" after "Beta"
            // shows none. A previous item with an empty company name hides the header.
            holder.secao!!.visibility = View.VISIBLE

            if (position == 0) {
                holder.tvSecao!!.text = exp.empresa!!.take(1).toUpperCase()

            } else {
                val previous = getItem(position - 1) as Expositor
                if ((previous as Expositor).empresa.equals("")) {
                    holder.secao!!.visibility = View.GONE
                } else {
                    if (letraAtual != previous.empresa!!.toUpperCase()!!.get(0)) {
                        holder.tvSecao!!.text = exp.empresa!!.take(1).toUpperCase()
                    } else {
                        holder.secao!!.visibility = View.GONE
                    }

                }

            }

            val datasource = DBAdapter(mcontext)


            // The position stored in the tag lets the shared click listener find which exhibitor
            // this button belongs to.
            holder.cbVisitar!!.tag = position
            // The selected state starts from the database favorite flag for the exhibitor's id.
            holder.cbVisitar!!.isSelected = datasource.expositorEhFavorito(exp.id!!)

            holder.cbVisitar!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    // Flips the visual state first, then passes the exhibitor id to
                    // DBAdapter.clicouExpositorFavoritar.
                    it.isSelected = !it.isSelected
                    val exp = getItem(it.tag as Int) as Expositor
                    datasource.clicouExpositorFavoritar(exp.id!!)
                }
            })

        }
        return convertView
    }

    /**
     * Definição completa do Filtro de pesquisa
     * @param charText string usada na pesquisa quando o usuário digita na caixa de pesquisa.
     *
     */
    fun pesquisar(charText: String): Boolean {

        //atualiza a lista de expositores com a alteração inserida pelo usuário
        pesquisando = true
        // Both the query and the data are stripped of accents and lowercased, so "cafe" matches
        // "Café".
        val lowerCharText = removerAcentos(charText).toLowerCase(Locale.getDefault())
        this.listaPesquisas.clear()

        // Empty text ends the search: pesquisando returns to false, so the full list is shown
        // again even though listaPesquisas is also filled.
        if (charText.length == 0) {//o usuário deletou o texto pesquisado

            this.listaPesquisas.addAll(this.expositores)//preenche o adapter com a lista original de expositores
            pesquisando = false
        } else {//o usuário digitou o nome da empresa ou o estande para pesquisa

            //Faço um loop varrendo a lista de expositores em busca da empresa ou estande pesquisados, e guardando separadamente.
            for (exp in this.expositores) {

                // The company name and the typed text are both stripped of accents and lowercased.
                val empresa = removerAcentos(exp.empresa!!).toLowerCase(Locale.getDefault())
                // the first exhibitor is repeated under the highlights row: it is listed once
                if (empresa.contains(lowerCharText) && !this.listaPesquisas.contains(exp)) {
                    this.listaPesquisas.add(exp)
                }
                // Stands are matched lowercased but not stripped of accents, and an empty stand is
                // skipped. The contains check keeps an exhibitor that matches both by name and by
                // stand from being added twice.
                val estande = exp.estande!!
                if (exp.estande != "") {
                    if (estande.toLowerCase(Locale.getDefault()).contains(lowerCharText)) {
                        if (!this.listaPesquisas.contains(exp)) this.listaPesquisas.add(exp)
                    }
                }

            }
        }

        this.notifyDataSetChanged()
        // True when at least one exhibitor matched; an empty query gives true if the full list is
        // not empty.
        return this.listaPesquisas.size != 0
    }

    interface ExpositorAdapterDelegate {
        fun clicouDestaqueExpositor(exp: Expositor)
    }


    /**
     * Wraps around by using clones: with 5 highlights, pages 1 to 3 are real, page 0 shows item 3
     * and page 4 shows item 1. When the pager settles on a clone page it jumps without animation
     * to the matching real page.
     */
    inner class PagerDestaquesAdapter(pager: ViewPager): PagerAdapter(){
        private val mLayoutInflater: LayoutInflater
        private var r: Runnable? = null
        private var han: Handler? = null

        init {
            mLayoutInflater = mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            pager.addOnPageChangeListener(object :ViewPager.OnPageChangeListener{
                override fun onPageScrollStateChanged(state: Int) {
                    if (state == ViewPager.SCROLL_STATE_IDLE)
                    {
                        if (pager.currentItem == 0) {
                            pager.setCurrentItem(listDestaques.size - 2, false);
                        } else if (pager.currentItem == listDestaques.size - 1) {
                            pager.setCurrentItem(1, false);
                        }

                        // Each settle cancels the advance still pending on the previous Handler
                        // and schedules a new one, so only the latest 5-second timer moves the
                        // pager.
                        if (han != null)
                            han!!.removeCallbacks(r)
                        han = Handler()
                        r = object :Runnable{
                            override fun run() {
                                pager.setCurrentItem(pager.currentItem +1 , true)
                                han!!.removeCallbacks(r)
                            }
                        }
                        han!!.postDelayed(r,5000)

                    }
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                override fun onPageSelected(position: Int) {

                }

            })
        }
        override fun getCount(): Int {
            // Counts every page, clones included.
            return  this@ExpositorAdapter.listDestaques.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the inflated view itself as the page key.
            return view === `object`
        }


        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            var pos = position
            val itemView = this.mLayoutInflater.inflate(R.layout.expositor_viewdestaque_item, container, false)
            val destaques = this@ExpositorAdapter.listDestaques
            // Clone pages are remapped to their real indexes, so the tag and the data both refer
            // to the real highlight.
            if(destaques.size > 1){
                if(pos == 0){
                    pos = destaques.size-2
                }else if (pos == destaques.size-1){
                    pos = 1
                }
            }

            itemView.tag = pos
            val destaque = destaques[pos]
            Picasso.get().load(destaque.logotipo).fit().centerInside()
                    .error(VerificaDrawable().getDrawable(mcontext, R.drawable.fundo_teladetalhes)).into(itemView.findViewById<ImageView>(R.id.ivLogoDestaque))

            val empresa = itemView.findViewById<TextView>(R.id.tvtitulodestaque)
            empresa.text = destaque.empresa

            container.addView(itemView)


            itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(it: View) {
                    // The tag holds the remapped index, so tapping a clone page reports the real
                    // highlight.
                    this@ExpositorAdapter.listener!!.clicouDestaqueExpositor(this@ExpositorAdapter.listDestaques[it.tag as Int])
                }
            })
            return itemView
        }



        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container as ViewPager
            // Removes the page view that instantiateItem added to the pager.
            container.removeView(`object` as View)
        }
    }

}
