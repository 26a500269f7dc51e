package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.FragsPrograma
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.ListViewCustom
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.model.PalestrantesAdapter
import br.com.bratevan.abitrigo2019.model.ProgramaAdapter
import cn.gavinliu.android.lib.shapedimageview.ShapedImageView
import com.squareup.picasso.Picasso
import java.io.IOException

class ProgramaDetalhesFragment : Fragment(), View.OnClickListener {

    lateinit var rootView: View

    private var listaPalesProgramaTab:ArrayList<Programa>? = null
    private var linearLayoutVertical:LinearLayout? = null

    private var mcontext: Context? = null

    @Throws(IOException::class)
    private fun setViewPalestrantes() {

        val viewPales = View.inflate(mcontext!!, R.layout.programadetalhes_palestrantes, null) as RelativeLayout?
        linearLayoutVertical!!.addView(viewPales)

        val adapter = PalestrantesAdapter(mcontext!!, listaPalesProgramaTab!!, false)
        viewPales!!.findViewById<ListViewCustom>(R.id.listViewTabela).adapter = adapter

        val fm = activity!!.supportFragmentManager
        viewPales.findViewById<ListViewCustom>(R.id.listViewTabela)
                .onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, posision: Int, id: Long) {
                val objeto = FragsPrograma()
                // The back stack depth marks which fragment the popup was opened from, so the
                // restore step below reopens it only at that same depth.
                objeto.numeroPosicaoFrag = fm.backStackEntryCount.toString()
                // Stored as an index into listaPalesProgramaTab, so the list must keep the same
                // order when the fragment is rebuilt.
                objeto.numeroPosicaoObj = posision.toString()
                // The shared list is copied and extended, so the newest entry is always last, and
                // the restore step reads only that last entry.
                val lista = ArrayList<FragsPrograma>()
                if (MeuSingleton.instance.listaFrags != null) {
                    lista.addAll(MeuSingleton.instance.listaFrags!!)
                }
                lista.add(objeto)
                MeuSingleton.instance.listaFrags = lista

                popupPalestrante(listaPalesProgramaTab!![posision])
            }
        }

        // reopens the speaker popup that was open when this fragment was left
        if (MeuSingleton.instance.listaFrags != null) {
            val objonline = MeuSingleton.instance.listaFrags!!.last()
            // An entry recorded at a different depth belongs to another fragment in the stack and
            // is left in place.
            if (objonline.numeroPosicaoFrag == fm.backStackEntryCount.toString()) {
                popupPalestrante(listaPalesProgramaTab!![objonline.numeroPosicaoObj!!.toInt()])
                MeuSingleton.instance.listaFrags!!.remove(objonline)
            }
            // Reset to null when emptied, so the null check above remains the only "nothing
            // pending" test and last() is never called on an empty list.
            if (MeuSingleton.instance.listaFrags!!.size == 0)
                MeuSingleton.instance.listaFrags = null
        }
    }

    private var datasource: DBAdapter? = null

    private var mPopupWindowPales: PopupWindow? = null

    var programa: Programa? = null

    private fun popupPalestrante(programaPales: Programa) {
        //inflate the custom popup layout
        val inflator = View.inflate(mcontext!!, R.layout.programadetalhes_popuppalestrante, null)

        // Creiando o PopupWindow
        mPopupWindowPales = PopupWindow(
                inflator,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )

        // The colour is #AARRGGBB, and alpha B3 (179/255, about 70%) lets the fragment show dimly
        // behind the popup.
        mPopupWindowPales!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#B32e3951")))
        mPopupWindowPales!!.showAtLocation(rootView.findViewById<RelativeLayout>(R.id.layoutmaster), Gravity.CENTER, 0, 0)

        // PopupWindow elevation exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindowPales!!.elevation = 5.0f
        }

        val mbtclosePopup = inflator.findViewById<Button>(R.id.btXpales)
        mbtclosePopup.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mPopupWindowPales!!.dismiss()
                mPopupWindowPales = null
                MeuSingleton.instance.appFoiParaBackgroundPermissao = false
                // The favourite state may have changed while the popup was open, so the button is
                // refreshed from the database on close.
                rootView.findViewById<ImageButton>(R.id.btlembrar).isSelected = datasource!!.atividadeEhFavorita(programaPales.id!!)
            }
        })

        inflator.findViewById<TextView>(R.id.tvnomepalestrante).text = programaPales.nome!!
        inflator.findViewById<TextView>(R.id.tvempresapalestrante).text = programaPales.empresa!!
        // Empty strings hide their views, but a null field throws through the !! instead.
        inflator.findViewById<TextView>(R.id.tvempresapalestrante).visibility = if (programaPales.empresa!!.isEmpty()) View.GONE else View.VISIBLE
        inflator.findViewById<TextView>(R.id.tvemailpalestrante).text = programaPales.email!!
        inflator.findViewById<TextView>(R.id.tvemailpalestrante).visibility = if (programaPales.email!!.isEmpty()) View.GONE else View.VISIBLE
        inflator.findViewById<TextView>(R.id.tvCv).text = programaPales.minicv
        inflator.findViewById<TextView>(R.id.tvCv).visibility = if (programaPales.minicv!!.isEmpty()) View.GONE else View.VISIBLE
        inflator.findViewById<ImageButton>(R.id.btEmail).visibility = if (programaPales.email!!.isEmpty()) View.GONE else View.VISIBLE
        inflator.findViewById<ImageButton>(R.id.btEmail).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val jav = ClasseApoio(mcontext!!)
                jav.mandarEmailIntent(programaPales.email!!)
            }
        })

        // An empty photo address skips Picasso and shows the default image. Otherwise the default
        // image is only a placeholder while the photo loads.
        if (programaPales.foto!!.isNotEmpty()) {
            Picasso.get().load(programaPales.foto).placeholder(VerificaDrawable().getDrawable(mcontext, R.drawable.foto_padrao)).into(inflator.findViewById<ShapedImageView>(R.id.ivfotopales))
        } else {
            inflator.findViewById<ShapedImageView>(R.id.ivfotopales).setImageDrawable(VerificaDrawable().getDrawable(mcontext, R.drawable.foto_padrao))
        }

        val listaPalestras = ArrayList<Programa>()
        // The ids collected here stop the same session from being added twice when several entries
        // share this speaker's name.
        val listaIds = ArrayList<String>()

        for (programa in MeuSingleton.instance.listProgramacaoTotal!!) {
            if (programaPales.nome!! == programa.nome!! && !listaIds.contains(programa.id!!)) {
                if (programa.subtitulo!!.isNotEmpty()) {
                    for (programa2 in MeuSingleton.instance.listProgramacaoTotal!!) {
                        if (programa2.subtitulo == programa2.titulo) {
                            listaPalestras.add(programa2)
                            listaIds.add(programa2.id!!)
                            break // pois achou o principal, acabou o loop.
                        }
                    }
                } else {
                    listaPalestras.add(programa)
                    listaIds.add(programa.id!!)
                }
            }
        }

        // compareValues orders a null title before any non-null title.
        listaPalestras.sortWith(Comparator { p1, p2 -> compareValues(p1.titulo, p2.titulo) })

        val adapter = ProgramaAdapter(activity!!, mcontext!!, listaPalestras, false, false, true, false)
        val listview = inflator.findViewById<ListViewCustom>(R.id.listviewPales)
        listview.adapter = adapter
        listview.isFocusable = false

        inflator.findViewById<ListViewCustom>(R.id.listviewPales).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, posision: Int, id: Long) {
                // The popup is dismissed before the replace, otherwise it would stay on screen
                // over the new fragment.
                mPopupWindowPales!!.dismiss()
                mPopupWindowPales = null

                val args = Bundle()
                // The chosen session is handed to the new fragment under the key "prg".
                args.putParcelable("prg", listaPalestras[posision])

                val fragment = ProgramaDetalhesFragment()
                fragment.arguments = args

                activity!!.supportFragmentManager.beginTransaction().apply {
                    replace(R.id.frame_container, fragment)
                    // Going back returns here one level shallower, which is the depth recorded
                    // when a speaker was tapped, so the popup can reopen.
                    addToBackStack(null)
                    commit()
                }
            }
        }
    }

}/* fim fragment*/
