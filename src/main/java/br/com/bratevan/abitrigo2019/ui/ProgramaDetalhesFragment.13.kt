package br.com.bratevan.abitrigo2019.ui

import android.app.AlertDialog
import android.content.Context
import android.os.AsyncTask
import android.view.View
import android.widget.PopupWindow
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Pergunta
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import dmax.dialog.SpotsDialog
import java.lang.ref.WeakReference
import org.json.JSONArray

class ProgramaDetalhesFragment : Fragment(), View.OnClickListener {

    var mcontext: Context? = null
    var programa: Programa? = null
    private var datasource: DBAdapter? = null
    private var listaPerguntas: ArrayList<Pergunta>? = null
    private var mPopupWindowPerg: PopupWindow? = null

    // Sends the given question to the server, or loads the program's questions when it is empty,
    // and then updates the fragment's view.
    class TarefaBdPerguntas(fragment: ProgramaDetalhesFragment, programa: Programa, pergunta: String) : AsyncTask<Void, Void, String>() {

        private val fragmentRef = WeakReference(fragment)
        private val programaRef = WeakReference(programa)
        private val perguntaRef = WeakReference(pergunta)
        private var mDialog: AlertDialog? = null

        override fun onPreExecute() {
            super.onPreExecute()
            val mcontext = fragmentRef.get()!!.mcontext
            if (perguntaRef.get()!!.length > 0) {
                val mensagem: String
                mensagem = when {
                    perguntaRef.get()!!.isNotEmpty() -> mcontext!!.resources.getString(R.string.Enviando___)
                    else -> mcontext!!.resources.getString(R.string.Carregando___)
                }

                mDialog = SpotsDialog.Builder()
                        .setContext(fragmentRef.get()!!.activity)
                        .setMessage(mensagem)
                        .setCancelable(false)
                        .build()
                mDialog!!.show()
            }
        }

        override fun doInBackground(vararg voids: Void): String {
            val parametros = mutableMapOf<String,String?>()
            parametros["atividade_id"] = programaRef.get()!!.id!!
            parametros["tabelaperguntas"] = "abitrigo2019_perguntas"
            parametros["tabelavisitantes"] = "abitrigo2019_visitantes"
            if (perguntaRef.get()!!.isNotEmpty()) {
                val usuario = fragmentRef.get()!!.datasource!!.buscarUsuario(ClasseApoio(fragmentRef.get()!!.mcontext).idDeLogin())
                parametros["condicao"] ="inserir"
                parametros["usuario_id"] = usuario!!.id!!
                parametros["pergunta"] = perguntaRef.get()!!
            }else{
                parametros["condicao"] ="buscar"
            }
            return ConexaoServidor.executaHttpPostParametros("http://www.servidor.example/app/config/perguntas2018.php", parametros, fragmentRef.get()!!.mcontext!!)
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            val context = fragmentRef.get()!!.mcontext
            if (context != null) {
                if (s != null){
                    when (s) {
                        "erro" -> {
                            mDialog?.dismiss()
                            mDialog = null
                            val apoio = ClasseApoio(context)
                            val layout = fragmentRef.get()!!.rootView.findViewById<RelativeLayout>(R.id.layoutmaster)
                            apoio.mostrarAvisoBarraSuperior(layout, fragmentRef.get()!!.getString(R.string.Falha_na_conexão_com_o_servidor))
                            return
                        }

                        "pergunta enviada" -> {
                            fragmentRef.get()!!.mPopupWindowPerg!!.dismiss()
                            mDialog?.dismiss()
                            mDialog = null
                            TarefaBdPerguntas(fragmentRef.get()!!, fragmentRef.get()!!.programa!!,"")
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                            return
                        }

                        "Você não está conectado à internet" -> {
                            mDialog?.dismiss()
                            mDialog = null
                            val internet = ConexaoInternet(context)

                            val layout = fragmentRef.get()!!.rootView.findViewById<RelativeLayout>(R.id.layoutmaster)
                            internet.mostrarAvisoSemInternet(layout)
                            if (perguntaRef.get()!!.isEmpty()) {
                                fragmentRef.get()!!.setViewSemPerguntas()
                            }
                            return
                        }
                    }
                }
                fragmentRef.get()!!.listaPerguntas = ArrayList()
                try {
                    val jsonArray = JSONArray(s)
                    val nroItens = jsonArray.length()
                    for (i in 0 until nroItens) {
                        val json = jsonArray.getJSONObject(i)

                        val pergunta = Pergunta()
                        pergunta.pergunta = json.getString("pergunta")
                        pergunta.nomeUsuario = json.getString("nome")
                        pergunta.fotoUsuario = json.getString("foto")
                        pergunta.id_atividade = json.getString("atividade_id")
                        pergunta.data = json.getString("horario")
                        pergunta.status = json.getString("status")
                        pergunta.id_visitante = json.getString("usuario_id")
                        fragmentRef.get()!!.listaPerguntas!!.add(pergunta)
                    }
                } catch (_: Exception) {
                }
                mDialog?.dismiss()
                mDialog = null
                fragmentRef.get()!!.listaPerguntas!!.sortWith(Comparator { p1, p2 -> compareValues(p1.data, p2.data) })
                if (fragmentRef.get()!!.listaPerguntas!!.isEmpty()) fragmentRef.get()!!.setViewSemPerguntas()
                else
                    fragmentRef.get()!!.setViewComPerguntas()
            }
        }
    }

}
