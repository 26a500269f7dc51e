package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.FormatarConstantesIdioma
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.DBAdapter

class ProgramaDetalhesFragment : Fragment(), View.OnClickListener{

    var mcontext: Context? = null
    var programa: Programa? = null
    private var datasource: DBAdapter? = null

    //Componentes View
    private var linearLayoutVertical: LinearLayout? = null

    /**
     * This holds the data for one like/unlike request. condicao is either "curtir" or "descurtir".
     */
    class AdicionaisCurtir{
        var idusuario: String? = null
        var idatividade: String? = null
        var condicao: String? = null
        var estaNaListaDasSubs = false
    }

    private fun setViewInformacoesSubatividades() {
        val layoutInfoSubatividades = View.inflate(mcontext!!, R.layout.programadetalhes_informacoes_subativ, null) as ConstraintLayout
        linearLayoutVertical!!.addView(layoutInfoSubatividades)

        val tvTituloPrincipal = layoutInfoSubatividades.findViewById<TextView>(R.id.tvtituloprincipal)
        tvTituloPrincipal.text = programa!!.titulo

        val tvTituloSub = layoutInfoSubatividades.findViewById<TextView>(R.id.tvTituloSub)
        tvTituloSub.text = programa!!.subtitulo!!

        val tvHorarioSub = layoutInfoSubatividades.findViewById<TextView>(R.id.tvHorarioSub)
        // Each space in subhorario becomes " - ", so "09:00 10:30" is shown as "09:00 - 10:30".
        tvHorarioSub.text = programa!!.subhorario!!.replace(" ", " - ")

        val tvSalaSub = layoutInfoSubatividades.findViewById<TextView>(R.id.tvSalaSub)
        tvSalaSub.text = programa!!.sala!!

        //Atividade Evento
        var textoCanal = programa!!.canal
        val tvcanal = layoutInfoSubatividades.findViewById<TextView>(R.id.tvCanalSub)
        tvcanal.text = textoCanal

        // The channel row is hidden when the channel text is empty, so no blank line takes up
        // space.
        tvcanal.visibility = if (layoutInfoSubatividades.findViewById<TextView>(R.id.tvCanalSub).text.length == 0) View.GONE else View.VISIBLE


        //DATA e SALA e COR
        // Formato da data: 0 ou 9, conforme o idioma e o dia
        val flag0123456789 =
                if (FormatarConstantesIdioma(mcontext!!).mesPorExtenso(-1) != "") {
                    // dia is parsed as an integer, so a non-numeric value throws
                    // NumberFormatException. Days up to 10 use flag 0 and later days use 9, but
                    // only when mesPorExtenso(-1) returns a non-empty string.
                    if (Integer.parseInt(programa!!.dia!!) <= 10) 0 else 9
                } else 9
        val innerData = layoutInfoSubatividades.findViewById<TextView>(R.id.tvDataSub)
        innerData.text = FormatarConstantesIdioma(mcontext!!).dataPorExtenso(programa!!.dia!!, flag0123456789)


        val ivSala = layoutInfoSubatividades.findViewById<ImageView>(R.id.ivSalaSub)
        // The room icon and the room text share one rule: both are hidden when sala is empty.
        ivSala.visibility = if (programa!!.sala!!.length > 0) View.VISIBLE else View.GONE

        val tvSala = layoutInfoSubatividades.findViewById<TextView>(R.id.tvSalaSub)
        tvSala.visibility = if (programa!!.sala!!.length > 0) View.VISIBLE else View.GONE

        var corAtividadeTemp = "#c5c5c5"
        if (programa!!.cor!!.length > 0) {
            corAtividadeTemp = programa!!.cor!!
        }
        // Color.parseColor needs a leading '#', so a stored value like "ff0000" becomes "#ff0000".
        // An empty colour falls back to the grey "#c5c5c5".
        if (!corAtividadeTemp.contains("#")) corAtividadeTemp = "#$corAtividadeTemp"
        val viewCor = layoutInfoSubatividades.findViewById<View>(R.id.viewCorSub)
        viewCor.setBackgroundColor(Color.parseColor(corAtividadeTemp))

        //CORAÇÃO SUB ATIVIDADE
        var numCurtidas: String? = programa!!.curtidas!!
        // Counts longer than three characters are shortened for display, so "12345" is passed to
        // arredondarNumero4Digitos and short counts such as "999" are shown unchanged.
        if (numCurtidas!!.length > 3) {
            numCurtidas = ClasseApoio(mcontext).arredondarNumero4Digitos(numCurtidas)
        }

        val tvNumCurtidas = layoutInfoSubatividades.findViewById<TextView>(R.id.tvcoracaoSub)
        tvNumCurtidas.text = numCurtidas

        val btCurtir = layoutInfoSubatividades.findViewById<ImageButton>(R.id.btcoracaoSub)
        // The initial heart state comes from the local database, not from the server count shown
        // beside it.
        btCurtir.isSelected = datasource!!.atividadeEstaCurtida(programa!!.id!!)

        val caixaMasEsperta = layoutInfoSubatividades.findViewById<ConstraintLayout>(R.id.layoutBtCoracaoSub)
        // The heart area and the button are tagged with the activity id, so click handling can
        // tell which activity was tapped.
        caixaMasEsperta.tag = programa!!.id!!

        val btEsquerda = layoutInfoSubatividades.findViewById<ImageButton>(R.id.btcoracaoSub)
        btEsquerda.tag = programa!!.id!!

        val layoutBtCoracao = layoutInfoSubatividades.findViewById<ConstraintLayout>(R.id.layoutBtCoracaoSub)

        layoutBtCoracao.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                if(ConexaoInternet(mcontext!!).isOnline()){

                    if(layoutInfoSubatividades.findViewById<ConstraintLayout>(R.id.layoutBtCoracaoSub)!!.isEnabled){
                        // Disabling the heart area before starting the task blocks a second tap
                        // from queuing another like/unlike while the first one runs; the enabled
                        // check above drops taps that arrive in that time.
                        layoutInfoSubatividades.findViewById<ConstraintLayout>(R.id.layoutBtCoracaoSub)!!.isEnabled = false

                        val userInfoFW =  mcontext!!.getSharedPreferences("UsuarioInfo", 0)

                        val adicionaisCurtir = AdicionaisCurtir()

                        // The request is decided by the button's current selected state: a
                        // selected heart sends "descurtir", an unselected one sends "curtir".
                        adicionaisCurtir.condicao = if (layoutInfoSubatividades.findViewById<ImageButton>(R.id.btcoracaoSub)!!.isSelected) "descurtir" else "curtir"
                        adicionaisCurtir.idatividade = programa!!.id!!
                        // If no login id is stored, the request goes out with an empty user id
                        // instead of failing here.
                        adicionaisCurtir.idusuario = userInfoFW.getString("idLogin", "")

                        TarefaManipularBdCurtir(
                                mcontext!!,
                                layoutInfoSubatividades.findViewById<ConstraintLayout>(R.id.layoutBtCoracaoSub)!!,
                                this@ProgramaDetalhesFragment
                        ).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                adicionaisCurtir
                        )
                    }


                }else{
                    ConexaoInternet(mcontext!!).mostrarAvisoSemInternet(rootView.findViewById<RelativeLayout>(R.id.layoutmaster))
                }
            }
        })



        // This runs after the click listener is attached, and it refreshes the like count for the
        // same heart layout.
        TarefaBdAtualizarCurtidasProg(
                this,
                mcontext!!,
                layoutBtCoracao).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
        )

    }
}
