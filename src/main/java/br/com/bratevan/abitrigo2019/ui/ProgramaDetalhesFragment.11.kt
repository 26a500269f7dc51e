package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import java.lang.ref.WeakReference

class ProgramaDetalhesFragment : Fragment(), View.OnClickListener {
    internal var programa: Programa? = null
    internal var mcontext: Context? = null
    private var customViewPerguntar: View? = null

    class AdicionaisCurtir {
        var condicao: String? = null
        var idatividade: String? = null
        var idusuario: String? = null
        var estaNaListaDasSubs: Boolean = false
    }

    //AsyncTasks
    class TarefaManipularBdCurtir(
        context: Context,
        layoutCurtida: ConstraintLayout,
        fragment: ProgramaDetalhesFragment
    ) : AsyncTask<AdicionaisCurtir, Void, String>() {

        private val contextRef: WeakReference<Context> = WeakReference(context)
        private val layoutcurtidaRef: WeakReference<ConstraintLayout> = WeakReference(layoutCurtida)
        private val fragmentRef: WeakReference<ProgramaDetalhesFragment> = WeakReference(fragment)
        private var adicionaisCurtir: AdicionaisCurtir? = null

        private lateinit var tvCurtida: TextView
        private lateinit var buttonCoracao: ImageButton

        init {
            val mcontext = contextRef.get()!!
            val classeApoio = ClasseApoio(mcontext)
            for (v in classeApoio.getAllChildren(layoutcurtidaRef.get()!!)) {
                if (v is TextView) {
                    tvCurtida = v
                }
                if (v is ImageButton) {
                    buttonCoracao = v
                }
            }
        }

        override fun doInBackground(vararg adicionaisCurtirs: AdicionaisCurtir): String {
            adicionaisCurtir = adicionaisCurtirs[0]

            val parametros = LinkedHashMap<String, String>()

            parametros["tabelaprograma"] = "abitrigo2019_programa"
            parametros["tabelarelvisprog"] = "abitrigo2019_rel_vis_prog"
            parametros["tabelavisitantes"] = "abitrigo2019_visitantes"
            parametros["condicao"] = adicionaisCurtir!!.condicao!!
            parametros["idprograma"] = adicionaisCurtir!!.idatividade!!
            parametros["idvisitante"] = adicionaisCurtir!!.idusuario!!

            return ConexaoServidor.executaHttpPostParametros(
                "http://www.eventapp.example/app/config/curtirPrograma.php?",
                parametros,
                contextRef.get()!!
            )
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            if (s!!.contains("sucesso")) {
                val context = contextRef.get()!!
                val dbAdapter = DBAdapter(context)
                //Se clicou na atividade curtida
                val isCurtida = dbAdapter.clicouAtividadeCurtida(adicionaisCurtir!!.idatividade!!)
                buttonCoracao.isSelected = isCurtida

                val quantidadeCurtida = s.replace("sucesso", "")
                val textoCurtida = if (quantidadeCurtida.length > 3) {
                    ClasseApoio(context).arredondarNumero4Digitos(quantidadeCurtida)
                } else {
                    quantidadeCurtida
                }
                tvCurtida.text = textoCurtida

                //Atualiza as cores caso esteja no fragmento da lista de subscritos
                if (adicionaisCurtir!!.estaNaListaDasSubs) {
                    val color: Int
                    if (buttonCoracao.isSelected) {
                        color = VerificaColor().getColor(
                            fragmentRef.get()!!.mcontext,
                            R.color.corFundo
                        )
                    } else {
                        color = Color.parseColor("#9b9b9b")
                    }
                    tvCurtida.setTextColor(color)
                }

                //Seta curtida do objeto
                fragmentRef.get()!!.programa!!.curtidas = quantidadeCurtida
                layoutcurtidaRef.get()!!.isEnabled = true

                //Alterar no Singleton da lista total
                val listProgramacaoTotal = MeuSingleton.getInstance().listProgramacaoTotal!!
                for (programa in listProgramacaoTotal) {
                    if (programa.id == adicionaisCurtir!!.idatividade!!) {
                        programa.curtidas = quantidadeCurtida
                    }
                }

            } else {
                layoutcurtidaRef.get()!!.isEnabled = true
            }
        }
    }

    //Classe para verificar se o texto digitado é maior que 0
    private inner class GenericTextWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable) {

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            //Diz se o texto é maior que zero
            val bt = customViewPerguntar!!.findViewById<Button>(R.id.btEnviarPergunta2)
            bt.isEnabled = s.length > 0
        }
    }


}
