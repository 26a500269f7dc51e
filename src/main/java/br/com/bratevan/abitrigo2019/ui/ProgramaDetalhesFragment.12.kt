package br.com.bratevan.abitrigo2019.ui

import android.app.AlertDialog
import android.content.Context
import android.os.AsyncTask
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.interfaces.AlertDialogSimples
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import dmax.dialog.SpotsDialog
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.LinkedHashMap

class ProgramaDetalhesFragment : Fragment(), View.OnClickListener {

    private var viewAvaliacao: ConstraintLayout? = null
    private var mcontext: Context? = null
    private var programa: Programa? = null
    private var listaBtStars = ArrayList<ImageButton>()

    // Sends (rating != 0) or fetches (rating == 0) a program's rating in the background
    class TarefaBdAvaliacao(fragment: ProgramaDetalhesFragment, programa: Programa, avaliacao: Int) : AsyncTask<Void, Void, String>() {

        //WRefference
        private val fragmentRef = WeakReference(fragment)
        private var mDialog: AlertDialog? = null
        private val programaRef = WeakReference(programa)
        // The Int is boxed for the WeakReference; every read asserts it is still present.
        private val avaliacaoRef = WeakReference<Int>(avaliacao)

        override fun onPreExecute() {
            super.onPreExecute()
            // The fragment reference is dereferenced without a check, so starting this task after
            // the fragment is collected throws here.
            val mcontext = fragmentRef.get()!!.mcontext
            val avaliacao = avaliacaoRef.get()!!
            // Only a submission shows the blocking progress dialog; a fetch runs without one, so
            // mDialog stays null on that path.
            if (avaliacao != 0){
                val mensagemFiltro = mcontext!!.resources.getString(R.string.Enviando___)
                val builderFiltro = SpotsDialog.Builder()
                val fragment = fragmentRef.get()!!
                val dialogFiltro = builderFiltro.setContext(fragment.activity).setMessage(mensagemFiltro)
                        .setCancelable(false)
                        .build()
                dialogFiltro.show()
                mDialog = dialogFiltro


            }

        }

        // Returns whatever the POST helper returns, including its error strings.
        override fun doInBackground(vararg args: Void?): String? {
            val parametros = LinkedHashMap<String, Any>()
            val avaliacaoAtividadesTable = "abitrigo2019_avaliacao_atividades"
            val avaliacao = avaliacaoRef.get()!!
            parametros.put("avaliacao", avaliacao)
            parametros.put("tabela", avaliacaoAtividadesTable)
            val programa_id = programaRef.get()!!.id!!
            parametros.put("atividade_id", programa_id)
            // Zero doubles as the fetch signal, so a rating of 0 can never be submitted; any other
            // value is sent as a new rating with condicao "inserir".
            val condicao = if (avaliacaoRef.get()!! == 0) {
                "buscar"
            } else {
                "inserir"
            }
            parametros.put("condicao", condicao)

            val url = "http://www.servidor-app.example/app/config/avaliacao_atividades2018.php"
            val mcontext = fragmentRef.get()!!.mcontext

            return ConexaoServidor.executaHttpPostParametros(url, parametros, mcontext!!)

        }

        override fun onPostExecute(resultado: String?) {
            super.onPostExecute(resultado)
            val mcontext = fragmentRef.get()!!.mcontext
            if (mcontext != null) {
                // A null result falls through this branch without returning and reaches the star
                // and text updates below.
                if (resultado == null || resultado == "erro") {
                    if (resultado != null) {
                        if (mDialog != null) {
                            mDialog!!.dismiss()
                            mDialog = null
                        }

                        AlertDialogSimples(fragmentRef.get()!!.activity,mcontext.resources.getString(R.string.Aviso),
                                mcontext.resources.getString(R.string.Falhanaconexãocomoservidor_Tentenovamente_))
                        return
                    }
                } else if (resultado == "Você não está conectado à internet") {
                    if (mDialog != null) {
                        mDialog!!.dismiss()
                        mDialog = null
                    }
                    AlertDialogSimples(fragmentRef.get()!!.activity,
                            mcontext.resources.getString(R.string.Semacessoàinternet),
                            mcontext.resources.getString(R.string.Verifiquesuaconexãocomainternet_))
                    return
                }
                // The server reply, whether the average from a fetch or the response to an insert,
                // is displayed as the rating number.
                fragmentRef.get()!!.viewAvaliacao!!.findViewById<TextView>(R.id.tvnumeroavaliacao)
                        .setText(resultado!!)
                fragmentRef.get()!!.viewAvaliacao!!.findViewById<TextView>(R.id.tvnumeroavaliacao).visibility = View.VISIBLE
                fragmentRef.get()!!.viewAvaliacao!!.findViewById<TextView>(R.id.tvmedia).visibility = View.VISIBLE
                //inicia o banco de dados
                val dbAdapter = DBAdapter(mcontext)
                val avaliacao = avaliacaoRef.get()
                if (avaliacao != null && avaliacao == 0) {
                    val programa_id = programaRef.get()!!.id!!
                    val notas = dbAdapter.buscarAtividadeAvaliada(programa_id)
                    for (bt in fragmentRef.get()!!.listaBtStars) {
                        bt.isSelected = true
                        // Stars are selected in list order until one whose tag equals the stored
                        // rating; a stored value of 3 lights the first three buttons, assuming
                        // tags hold Int values 1 to 5. If no tag matches, every star stays
                        // selected.
                        if (bt.tag == Integer.parseInt(notas!!)) {
                            break
                        }
                    }
                } else {
                    val programa_id = programaRef.get()!!.id!!
                    // The local copy of the rating is stored as text, which is why the fetch path
                    // parses it back with parseInt.
                    dbAdapter.inserirAtividadeAvaliada(programa_id, "" + avaliacaoRef.get())
                    Toast.makeText(mcontext, mcontext.resources.getString(R.string.Avaliaçãoenviada),
                            Toast.LENGTH_LONG).show()
                }
                // On success the dialog is dismissed only after the views and the database are
                // updated.
                if (mDialog != null) {
                    mDialog!!.dismiss()
                    mDialog = null
                }

            }
        }
    }}
