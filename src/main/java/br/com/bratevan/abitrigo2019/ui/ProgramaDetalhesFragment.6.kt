package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.AsyncTask
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.FormatarConstantesIdioma
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.DBAdapter

class ProgramaDetalhesFragment : Fragment(), View.OnClickListener {

    private var linearLayoutVertical: LinearLayout? = null
    private var datasource: DBAdapter? = null
    private var mcontext: Context? = null
    private var programa: Programa? = null

    /**
     * Parameters of one like/unlike request passed to TarefaManipularBdCurtir; condicao is
     * "curtir" or "descurtir".
     */
    class AdicionaisCurtir {
        var idatividade: String? = null
        var idusuario: String? = null
        var condicao: String? = null
        var estaNaListaDasSubs: Boolean = false
    }

    private fun setViewInformacoes() {
        // Requires mcontext, linearLayoutVertical, datasource and programa to be set, and
        // tipoatividade, titulo, horario, sala, dia, cor, curtidas and id to be non-null; any null
        // throws NullPointerException.
        val viewInfos = View.inflate(mcontext!!, R.layout.programadetalhes_informacoes, null) as ConstraintLayout
        linearLayoutVertical!!.addView(viewInfos)

        (viewInfos.findViewById<View>(R.id.tvAtividade) as TextView).text =
            programa!!.tipoatividade!!.toUpperCase()
        (viewInfos.findViewById<View>(R.id.tvTitulo) as TextView).text = programa!!.titulo!!
        (viewInfos.findViewById<View>(R.id.tvHorario) as TextView).text =
            programa!!.horario!!.replace(" ", " - ")
        (viewInfos.findViewById<View>(R.id.tvSala) as TextView).text = programa!!.sala!!

        (viewInfos.findViewById<View>(R.id.tvCanal) as TextView).text = programa!!.canal
        val ivCanal = viewInfos.findViewById<View>(R.id.ivCanal) as ImageView
        // The channel icon is hidden whenever the channel text is empty, including when a null
        // channel leaves the TextView empty.
        ivCanal.visibility =
            if ((viewInfos.findViewById<View>(R.id.tvCanal) as TextView).text.length == 0) View.GONE else View.VISIBLE

        val leadingZero =
            if (FormatarConstantesIdioma(mcontext!!).mesPorExtenso(-1) != "") { //todos os idiomas menos alfabeticos
                // Non-alphabetic locales get leading-zero mode 0 for days up to 10 and mode 9 (no
                // zero) above; per the code's own note, -1 is null, 0 pads with a zero, 9 leaves
                // it off.
                if ((programa!!.dia!!.toInt()) <= 10) 0 else 9
            } else {
                //se for alfabetico
                9 //-1nulo 0com zero 9semzero

            }

        (viewInfos.findViewById<View>(R.id.tvData) as TextView).text =
            FormatarConstantesIdioma(mcontext!!).dataPorExtenso(programa!!.dia!!, leadingZero)

        (viewInfos.findViewById<View>(R.id.ivSala) as ImageView).visibility =
            if (programa!!.sala!!.length > 0) View.VISIBLE else View.GONE
        (viewInfos.findViewById<View>(R.id.tvSala) as TextView).visibility =
            if (programa!!.sala!!.length > 0) View.VISIBLE else View.GONE
        (viewInfos.findViewById<View>(R.id.tvAtividade) as TextView).visibility =
            if (programa!!.tipoatividade!!.length > 0) View.VISIBLE else View.GONE

        viewInfos.viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                // The removeOnGlobalLayoutListener overload used here needs API 16.
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                override fun onGlobalLayout() {
                    // Removed on its first call, so this listener fires once and does nothing
                    // else.
                    viewInfos.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }

            })

        // cor da atividade, com cinza como padrão e "#" garantido
        var cor = if (programa!!.cor!!.length > 0) programa!!.cor!! else "#c5c5c5"
        // Color.parseColor needs the leading "#", so a stored value such as "c5c5c5" becomes
        // "#c5c5c5"; any other malformed value still throws IllegalArgumentException.
        if (!cor.contains("#")) {
            cor = "#" + cor
        }
        viewInfos.findViewById<View>(R.id.viewCor).setBackgroundColor(Color.parseColor(cor))


        //FORMATAR AS CURTIDAS DA ATIVIDADE
        var nDigitosSemPonto = programa!!.curtidas!!
        // Counts longer than three digits are shortened by the support class; shorter ones are
        // shown as stored.
        if (nDigitosSemPonto.length > 3) {
            nDigitosSemPonto = ClasseApoio(mcontext).arredondarNumero4Digitos(nDigitosSemPonto)
        }

        (viewInfos.findViewById<View>(R.id.tvcoracao) as TextView).text = nDigitosSemPonto

        (viewInfos.findViewById<View>(R.id.btcoracao) as ImageButton).isSelected = datasource!!.atividadeEstaCurtida(programa!!.id!!)
        (viewInfos.findViewById<View>(R.id.layoutBtCoracao) as ConstraintLayout).tag       =programa!!.id!!
        (viewInfos.findViewById<View>(R.id.btcoracao) as ImageButton).tag = programa!!.id!!

        //setando botao curtir/descurtir
        (viewInfos.findViewById<View>(R.id.layoutBtCoracao) as ConstraintLayout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(def: View?) {
                if (ConexaoInternet(mcontext!!).isOnline()) {
                    val btCoracao = viewInfos
                        .findViewById<ConstraintLayout>(
                            R.id.layoutBtCoracao
                        )
                    // The enabled flag doubles as an in-flight guard: it is cleared before the
                    // task starts, so repeated taps cannot queue a second like/unlike for the same
                    // activity while one is pending.
                    if (btCoracao.isEnabled) {
                        viewInfos
                            .findViewById<ConstraintLayout>(R.id.layoutBtCoracao).isEnabled = false
                        val shrdPrefs =
                            mcontext!!.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE)
                        val cond = AdicionaisCurtir()
                        // The heart's selected state decides the action, so a selected heart sends
                        // "descurtir" and an unselected one sends "curtir".
                        cond.condicao =
                            if ((viewInfos
                                    .findViewById<View>(R.id.btcoracao) as ImageButton).isSelected
                            ) "descurtir" else "curtir"
                        cond.idatividade = programa!!.id!!
                        // Falls back to an empty id when no login has been stored.
                        cond.idusuario = shrdPrefs.getString("idLogin", "")
                        // Runs on the thread pool rather than the default serial executor, so this
                        // request is not queued behind the counter refresh started below.
                        TarefaManipularBdCurtir(
                            mcontext!!,
                            viewInfos
                                .findViewById<View>(R.id.layoutBtCoracao) as ConstraintLayout, this@ProgramaDetalhesFragment
                        ).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            cond
                        )
                    }
                } else {
                    // When offline no request is made and the button stays enabled; only the
                    // warning is shown.
                    ConexaoInternet(mcontext!!).mostrarAvisoSemInternet(
                        rootView
                            .findViewById<RelativeLayout>(R.id.layoutmaster)
                    )
                }
            }
        })

        // Refreshes the like count in the background; it receives the same layout whose tag holds
        // the activity id.
        TarefaBdAtualizarCurtidasProg(this@ProgramaDetalhesFragment, mcontext!!, viewInfos.findViewById(R.id.layoutBtCoracao))
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        //DRAWABLE COR DO TIPO DE ATIVIDADE
        val background =
            ContextCompat.getDrawable(mcontext!!, R.drawable.borda_arredondada_25) as LayerDrawable?
        val shape = background!!.findDrawableByLayerId(R.id.shape) as GradientDrawable
        // Reuses the same color as the side bar so the activity-type badge matches it.
        shape.setColor(Color.parseColor(cor))
        (viewInfos.findViewById<View>(R.id.tvAtividade) as TextView).background = background

        (viewInfos.findViewById<View>(R.id.tvAtividade) as TextView).setPadding(
            ClasseApoio(mcontext!!).dipToPixels(8f).toInt(),
            ClasseApoio(mcontext!!).dipToPixels(4f).toInt(),
            ClasseApoio(mcontext!!).dipToPixels(8f).toInt(),
            ClasseApoio(mcontext!!).dipToPixels(4f).toInt()
        )


    }

}
