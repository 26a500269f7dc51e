package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Pergunta
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Program details screen; builds the "with questions" and "briefing" sections.
class ProgramaDetalhesFragment : Fragment(), View.OnClickListener {

    var mcontext: Context? = null
    var programa: Programa? = null

    private var viewComPerguntas: ConstraintLayout? = null
    private var viewSemPerguntas: ConstraintLayout? = null
    private var listaPerguntas: ArrayList<Pergunta>? = null
    private var linearLayoutVertical: LinearLayout? = null

    fun setViewComPerguntas() {

        // Both sections are removed before re-inflating so repeated calls leave exactly one
        // questions section; index 2 below assumes the list already holds at least two children.
        if (linearLayoutVertical!!.indexOfChild(viewSemPerguntas) != -1)
            linearLayoutVertical!!.removeView(viewSemPerguntas)

        if (linearLayoutVertical!!.indexOfChild(viewComPerguntas) != -1)
            linearLayoutVertical!!.removeView(viewComPerguntas)

        viewComPerguntas = View.inflate(mcontext!!, R.layout.programadetalhes_comperguntas, null) as ConstraintLayout
        linearLayoutVertical!!.addView(viewComPerguntas, 2)

        // These lookups go through the fragment's root view, not viewComPerguntas, so the photo,
        // initials and send-question layout must already exist in the fragment layout; view is
        // non-null only between onCreateView and onDestroyView.
        val ivFotoUsuario = view!!.findViewById<ImageView>(R.id.ivFotoComP)
        val tViniciaisNomeTopo = view!!.findViewById<TextView>(R.id.tvIniciaisComP)
        val layoutEnviarPerguntaComP = view!!.findViewById<ConstraintLayout>(R.id.layoutEnviarPerguntaComP)

        setarLayoutPerguntar(ivFotoUsuario, tViniciaisNomeTopo, layoutEnviarPerguntaComP)

        viewComPerguntas!!.findViewById<Button>(R.id.btVerTodasEF).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val bundle = Bundle()
                bundle.putParcelable("programa", programa!!)

                val fragment = PerguntasFragment()
                fragment.arguments = bundle;

                activity!!.supportFragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment)
                    .addToBackStack(null)
                    .commit()
            }
        })

        val listaPerguntasTemp: MutableList<Pergunta> = ArrayList()

        listaPerguntasTemp.addAll(listaPerguntas!!)

        // Show at most the first two questions
        val pergunta01 = listaPerguntasTemp[0]
        var pergunta02 : Pergunta? =null

        if (listaPerguntasTemp.size > 1)
            pergunta02 = listaPerguntasTemp[1]

        listaPerguntasTemp.clear()
        listaPerguntasTemp.add(pergunta01)

        if (pergunta02 != null)
            listaPerguntasTemp.add(pergunta02)

        for (pergunta in listaPerguntasTemp) {

            val viewPergunta = View.inflate(mcontext!!, R.layout.boxdapergunta, null) as ConstraintLayout

            viewComPerguntas!!.findViewById<LinearLayout>(R.id.linearLayout).addView(viewPergunta)

            var colorText : String =""
            // When no user matches id_visitante, colorText stays empty and Color.parseColor
            // throws; a matching user must also have a non-null corLabel.
            for (usuario in MeuSingleton.getInstance().listaUsuarios!!) {
                if (usuario.id == pergunta.id_visitante) {

                    colorText = usuario.corLabel!!
                    break
                }
            }

            // The drawable is mutated with setColor; drawables from the same resource can share
            // constant state, so the colour may spread to other users of it.
            val layoutDrawable = ContextCompat.getDrawable(mcontext!!, R.drawable.borda_arredondada_azul_50) as LayerDrawable
            val shape: GradientDrawable = (layoutDrawable.findDrawableByLayerId(R.id.shape)) as GradientDrawable
            shape.setColor(Color.parseColor(colorText));
            viewPergunta.findViewById<TextView>(R.id.tvIniciaisNome).background = layoutDrawable

            // Initials take the first letters of the first and last words, so "Ana Maria Souza"
            // gives "AS" and "Ana" gives "A". Repeated spaces yield empty words, and first() then
            // throws on an empty word or an empty name.
            val nomeList = pergunta.nomeUsuario!!.trim().split(" ")

            var iniciais = ""

            if (nomeList.size > 1) {
                iniciais = nomeList[0].first().toString() + nomeList[nomeList.lastIndex].first().toString()
            }
            else {
                iniciais = nomeList[0].first().toString()
            }

            viewPergunta.findViewById<TextView>(R.id.tvIniciaisNome).setText(iniciais)

            // The photo is loaded with NO_CACHE, so each rebuild fetches it again; with no photo
            // the view is INVISIBLE rather than GONE, keeping its space so the initials layout
            // stays in place.
            if (pergunta.fotoUsuario!!.length > 0) {
                viewPergunta.findViewById<ImageView>(R.id.ivfoto).setVisibility(View.VISIBLE)
                Picasso.get().load(pergunta.fotoUsuario).memoryPolicy(MemoryPolicy.NO_CACHE).into(viewPergunta.findViewById<ImageView>(R.id.ivfoto))
            }
            else
                viewPergunta.findViewById<ImageView>(R.id.ivfoto).setVisibility(View.INVISIBLE)

            viewPergunta.findViewById<TextView>(R.id.tvpergunta).setText(pergunta.pergunta!!.trim())
            viewPergunta.findViewById<TextView>(R.id.tvnome).setText(pergunta.nomeUsuario)

            val formato : String

            // Portuguese locales show day first and all others month first; both use a 24-hour
            // clock.
            if (Locale.getDefault().getLanguage().contains("pt"))
                formato = "dd/MM/yyyy HH:mm"
            else
                formato = "MM/dd/yyyy HH:mm"

            val parseFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val displayFormat = SimpleDateFormat(formato, Locale.getDefault())

            // pergunta.data must match yyyy-MM-dd HH:mm:ss, for example "2019-06-03 14:30:00",
            // shown as "03/06/2019 14:30" in Portuguese; any other text throws ParseException.
            val data : Date = parseFormat.parse(pergunta.data)
            viewPergunta.findViewById<TextView>(R.id.tvdata).setText(displayFormat.format(data))


        }
    }

    /**
     * Adds the briefing at the end of the vertical list, after the questions section inserted at
     * index 2; briefing must be non-null.
     */
    private fun setViewBriefing() {

        val viewBriefing = View.inflate(mcontext!!, R.layout.programadetalhes_briefing, null) as ConstraintLayout

        linearLayoutVertical!!.addView(viewBriefing)

        // HTML briefings are rendered in a WebView, plain text in a TextView
        if (programa!!.briefing!!.contains("<p>")) {
            viewBriefing.findViewById<TextView>(R.id.tvBriefing).setVisibility(View.GONE)

            viewBriefing.findViewById<LinearLayout>(R.id.layoutwebbriefing).setVisibility(View.VISIBLE)
            // Long presses on the WebView are consumed so the text-selection menu does not appear.
            viewBriefing.findViewById<WebView>(R.id.wbBriefing).setOnLongClickListener { true }
            viewBriefing.findViewById<WebView>(R.id.wbBriefing)
                .setLongClickable(false)

            // The viewport tag fixes the scale at 1.0 so the user cannot zoom; the stylesheet is
            // fetched over the network each time, and without it the HTML shows unstyled.
            viewBriefing.findViewById<WebView>(R.id.wbBriefing)
                .loadDataWithBaseURL(
                    null,
                    "<header><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0'></header>" +
                            "<link rel=\"stylesheet\" href=\"http://www.eventos.example/app/estilo.css\" type=\"text/css\"/>" +
                            programa!!.briefing!!,
                    "text/html",
                    "utf-8",
                    null)
        }
        else {
            viewBriefing.findViewById<TextView>(R.id.tvBriefing).setVisibility(View.VISIBLE)
            viewBriefing.findViewById<LinearLayout>(R.id.layoutwebbriefing).setVisibility(View.GONE)

            viewBriefing.findViewById<TextView>(R.id.tvBriefing).setText(programa!!.briefing)
        }
    }

}
