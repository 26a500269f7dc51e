/*
 * Binds a list of Programa records to rows built from the palestrante_item layout. At construction
 * it reads the "MenuApp" JSON through DBAdapter and keeps each entry whose keyMenu is "prog" as a
 * key/title pair. getView later matches each row's evento against those keys to show an event
 * name. The estaNaFragPrincipal flag is fixed for the adapter and picks the row form. The compact
 * form hides the type, shows a colored initials badge and hides a missing photo, while the full
 * form shows the type and a default photo.
 */
package br.com.bratevan.abitrigo2019.model

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.MenuApp
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

class PalestrantesAdapter(
    private val context: Context,
    private val listaPrgPalestrantes: ArrayList<Programa>,
    private val estaNaFragPrincipal: Boolean
) : BaseAdapter() {

    /**
     * Holds one event pair: key is the MenuApp valueMenu that Programa.evento is compared with,
     * and value is the tituloBarra text shown in the row.
     */
    class NomeEvento {
        var key= ""
        var value= ""
    }
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Filled once in init and only read afterwards. If two entries share a key, the later one wins
     * in getView, because the loop keeps overwriting the text.
     */
    private val listaNomesEventos: ArrayList<NomeEvento> = ArrayList()


    init {
        val ba = DBAdapter(context)
        val objectMapper = ObjectMapper().apply {
            // Properties in the JSON that MenuApp does not declare are skipped instead of making
            // readValue throw.
            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        }
        val reg = ba.buscarJson("MenuApp") // obter os nomes do Banco de dados atraves do titulo do menu

        if (!reg.isEmpty()) {
            // The element at index 1 of the stored record is parsed as a JSON array of MenuApp.
            val r1: List<MenuApp> = objectMapper.readValue(reg[1], object: TypeReference<List<MenuApp>>() {})
            for (i in r1) {
                if (i.keyMenu == "prog")   {
                    val evento = NomeEvento()
                    evento.key = i.valueMenu.toString()
                    evento.value = i.tituloBarra.toString()
                    listaNomesEventos.add(evento)
                }
            }
        }

    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {

        val view: View
        val viewHolder: ViewHolder

        val layoutFoto: Int

        if (convertView == null){
            view      = inflater.inflate(R.layout.palestrante_item, viewGroup, false)
            viewHolder = ViewHolder(view)
        }else{
            view       = convertView
            // A recycled view without a ViewHolder tag gets a new holder, which the next step
            // stores in the tag.
            viewHolder = view.tag as? ViewHolder ?: ViewHolder(view)
        }


        view.tag  = viewHolder

        val programa: Programa = getItem(position) as Programa
        val tipo = programa.tipopales

        viewHolder.tvTipo.text = tipo
        viewHolder.tvTipo.visibility = if (estaNaFragPrincipal) View.GONE else  View.VISIBLE
        viewHolder.tvNome.text = programa.nome
        viewHolder.tvEmpresa.text = programa.empresa
        // Only an exact empty string hides the company line; a null empresa is not equal to "" and
        // stays visible.
        viewHolder.tvEmpresa.visibility = if (programa.empresa == "") View.GONE else  View.VISIBLE


        if (estaNaFragPrincipal){
            // getDrawable may return a shared instance, so it is mutated before its layer color
            // is changed.
            val drawable =  ContextCompat.getDrawable(context, R.drawable.borda_arredondada_azul_50)?.mutate() as LayerDrawable   // obter a borda
            val d = drawable.findDrawableByLayerId(R.id.shape) as GradientDrawable   // separar a borda em duas partes. E ter acesso a parte exteriorpara mudar a cor
            // corLabel must be a string that Color.parseColor accepts, such as "#1E88E5";
            // otherwise parsing throws.
            d.setColor(Color.parseColor(programa.corLabel)) // mudar a cor da parte exterior da borda
            viewHolder.tvIniciaisNome.background = drawable  // Atribuir a borda alterada ao texto

            val nome = programa.nome
            // nome must be non-null. For example, "Ana Maria Souza" splits into three parts and
            // gives "AS", while "Ana" gives "A".
            val listanome = nome!!.trim().split(" ")  // separar o nome em um array

            val iniciais  :String
            if (listanome.size > 1){  //pegar as iniciais do array e atribuir a uma string
                iniciais  = listanome[0].first().toString() + listanome.last().first().toString()
            } else {
                iniciais   = listanome[0].first().toString()
            }
            viewHolder.tvIniciaisNome.text = iniciais
        }

        // The event label is cleared first, so a recycled row does not keep the previous item's
        // event name when nothing matches.
        viewHolder.tvNomeEvento.text = ""
        viewHolder.tvNomeEvento.visibility = View.GONE
         for (i in listaNomesEventos){
            if (programa.evento != null) {
                if (i.key == programa.evento){
                    viewHolder.tvNomeEvento.text = i.value
                    viewHolder.tvNomeEvento.visibility = View.VISIBLE
                }
            }
        }

        // Cancels a load still pending from this view's earlier row, so a late image cannot land
        // on the wrong item.
        Picasso.get().cancelRequest(viewHolder.ivFoto)
        // foto must be non-null, and an empty string means there is no photo.
        val ima = programa.foto!!.length

       if (ima > 0) {

            viewHolder.ivFoto.visibility = View.VISIBLE

            if (estaNaFragPrincipal) {
                Picasso.get()
                    .load(programa.foto)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(viewHolder.ivFoto)
            }else{
                layoutFoto = R.drawable.foto_padrao
                Picasso.get()
                    .load(programa.foto)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .placeholder(VerificaDrawable().getDrawable(context, layoutFoto))
                    .into(viewHolder.ivFoto)
            }

        }else {
            if (estaNaFragPrincipal)
                // INVISIBLE, unlike GONE, keeps the photo's space in the layout, so compact rows
                // stay aligned.
                viewHolder.ivFoto.visibility = View.INVISIBLE
            else
               viewHolder.ivFoto.setImageDrawable(VerificaDrawable().getDrawable(context, R.drawable.foto_padrao))
        }


        return view
    }

    override fun getItem(position: Int): Any {
        return listaPrgPalestrantes[position]
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0
    }

    override fun getCount(): Int {
        return listaPrgPalestrantes.size
    }

    class ViewHolder(view: View) {
        val tvTipo: TextView = view.findViewById(R.id.tvTipoPales)
        val tvNome: TextView = view.findViewById(R.id.tvNomePales)
        val tvEmpresa: TextView  = view.findViewById(R.id.tvEmpresaPales)
        val tvIniciaisNome: TextView  = view.findViewById(R.id.tvIniciaisNomePales)
            val tvNomeEvento: TextView = view.findViewById(R.id.tvNomeEvento)
        val ivFoto: ShapedImageView = view.findViewById(R.id.ivFotoPales)
    }


}
