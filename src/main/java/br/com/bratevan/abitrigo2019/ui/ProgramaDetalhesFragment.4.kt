package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.interfaces.ListViewCustom
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ProgramaAdapter

import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

class ProgramaDetalhesFragment : Fragment(), View.OnClickListener{

    private
    var estaNaSubpalestra = false
    private
    var programa: Programa?=null

    //Tratando Listas
    private
    var temSubpalestra = false
    private
    var linearLayoutVertical: LinearLayout? = null
    private
    var listaPalesProgramaTab: ArrayList<Programa>?=null
    private
    var listSubPalestrasSimples: ArrayList<Programa>? = ArrayList()

    var mcontext: Context? = null
    private lateinit var rootView: View

    private fun setarTela() {
        // Clears earlier content, so the sections below can be added again in order without
        // duplicating.
        linearLayoutVertical!!.removeAllViews()

        if (!estaNaSubpalestra) {

            setViewInformacoes()
        } else {

            setViewInformacoesSubatividades()
        }

        val calendar = Calendar.getInstance(TimeZone.getDefault())
        // Throws if dia is null or not numeric. The calendar fields below are set in an order
        // where the day comes last.
        val diaSelecionado = Integer.parseInt(programa!!.dia!!)

        val horarioProgram: String
        horarioProgram = if (estaNaSubpalestra) {
            programa!!.subhorario!!
        } else {
            programa!!.horario!!
        }



        // Assumes horarioProgram is "HH?MM": hours from characters 0-1 and minutes from 3-4, so
        // "14:30" gives hora 14, minuto 30. A shorter string throws.
        val hora = Integer.parseInt(horarioProgram.substring(0, 2))
        val minuto = Integer.parseInt(horarioProgram.substring(3, 5))
        // Assumes mesAno starts with a two-digit month, "05..." for May. Calendar months are
        // zero-based, hence the minus one below.
        val mesSelecionado = Integer.parseInt(programa!!.mesAno!!.substring(0, 2))

        val tarefaFutura = Calendar.getInstance(TimeZone.getDefault())
        tarefaFutura.set(Calendar.HOUR_OF_DAY, hora)
        // Sets the cutoff one minute before the start. MINUTE 0 gives -1, which the lenient
        // Calendar rolls back to the previous hour, so 09:00 becomes 08:59.
        tarefaFutura.set(Calendar.MINUTE, minuto - 1)
        // The year is fixed at 2019, so after that year every session counts as already started.
        tarefaFutura.set(Calendar.YEAR, 2019)
        tarefaFutura.set(Calendar.MONTH, mesSelecionado - 1)
        tarefaFutura.set(Calendar.DAY_OF_MONTH, diaSelecionado)

        val tempoTarefaFutura = tarefaFutura.time
        val tempoAtual = calendar.time

        // Questions and evaluation appear only once the current time is past the cutoff, that is,
        // from one minute before the start.
        if (tempoAtual.after(tempoTarefaFutura)) {

            // This block handles top-level sessions only, those with an empty subhorario.
            // Sub-sessions are handled by the next block, which also requires estaNaSubpalestra.
            if (programa!!.subhorario!!.isEmpty()) {
                if (programa!!.pergunta!!.isNotEmpty()) {
                    val btPergunta = rootView.findViewById<ImageButton>(R.id.btperguntar)
                    btPergunta.visibility = View.VISIBLE

                    TarefaBdPerguntas(this, programa!!, "")
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                } else {
                    val btPergunta = rootView.findViewById<ImageButton>(R.id.btperguntar)
                    btPergunta.visibility = View.GONE
                }
                setViewAvaliacao()
            }
        }

        if (calendar.time.after(tempoTarefaFutura)) {
            if (programa!!.subhorario!!.isNotEmpty()) {
                if (estaNaSubpalestra) {

                    if (programa!!.pergunta!!.isNotEmpty()) {
                        TarefaBdPerguntas(this, programa!!, "")
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                    setViewAvaliacao()
                }
            }
        }

        if (listaPalesProgramaTab!!.isNotEmpty()) {
            setViewPalestrantes()
        }

        if (temSubpalestra && !estaNaSubpalestra) {

            val viewSubatividade = View.inflate(mcontext!!, R.layout.programadetalhes_subpalestras, null)
            linearLayoutVertical!!.addView(viewSubatividade)

            // ordena as subpalestras pelo horário
            listSubPalestrasSimples!!.sortWith (Comparator { p1, p2 -> compareValues(p1.subhorario, p2.subhorario) })

            val adp = ProgramaAdapter(activity!!, mcontext!!,
                    listSubPalestrasSimples!!, true, false, false, false)

            val listSubs = viewSubatividade.findViewById<ListViewCustom>(R.id.listviewSubAtv)
            listSubs.adapter = adp
            adp.setListener(object : ProgramaAdapter.ProgramaAdapterDelegate{
                override fun filtrou(lista: ArrayList<Programa>) {

                }

                override fun clicouBotaoCurtidas(imageButton: ImageButton, idatividade: String,
                                                 layoutCurtida: ConstraintLayout, listaDeSubs: Boolean) {

                    if (ConexaoInternet(mcontext!!).isOnline) {
                        val adicionaisCurtir = AdicionaisCurtir()

                        val prefs = mcontext!!.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE)

                        // The button's selected state decides the action, so the request reverses
                        // the like the user currently sees.
                        adicionaisCurtir.condicao = if (imageButton.isSelected) "descurtir" else "curtir"
                        adicionaisCurtir.idatividade = idatividade
                        adicionaisCurtir.idusuario = prefs.getString("idLogin", "")
                        adicionaisCurtir.estaNaListaDasSubs = listaDeSubs
                        TarefaManipularBdCurtir(mcontext!!, layoutCurtida,
                                this@ProgramaDetalhesFragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adicionaisCurtir)
                    } else {
                        // With no connection, the like button is released again so the user can
                        // retry.
                        adp.liberarBotaoCurtir()
                        ConexaoInternet(mcontext!!).mostrarAvisoSemInternet(rootView.findViewById<RelativeLayout>(R.id.layoutmaster))
                    }
                }

                override fun atualizouListView(resultado: Boolean) {

                }
            })
            viewSubatividade.findViewById<ListViewCustom>(R.id.listviewSubAtv).isFocusable = false

            viewSubatividade.findViewById<ListViewCustom>(R.id.listviewSubAtv)
                    .onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>, view: View,
                                          position: Int, id: Long) {

                    // Opens the same fragment for the tapped sub-session. The flag "subativ" marks
                    // it as a sub-session, and addToBackStack lets Back return to this parent
                    // view.
                    val bundle = Bundle()
                    bundle.putParcelable("prg", listSubPalestrasSimples!![position])
                    bundle.putBoolean("subativ", true)
                    val programaDetalhesFragment = ProgramaDetalhesFragment()
                    programaDetalhesFragment.arguments = bundle

                    val fragmentManager = activity!!.supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.replace(R.id.frame_container, programaDetalhesFragment)
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                }
            }
        }

        if (programa!!.briefing!!.isNotEmpty()) {
            setViewBriefing()
        }
    }

    /**
     * Parameters handed to TarefaManipularBdCurtir. estaNaListaDasSubs records whether the tap
     * came from the sub-session list.
     */
    class AdicionaisCurtir {

        var condicao: String?=null
        var idatividade: String?=null
        var idusuario: String?=null
        var estaNaListaDasSubs: Boolean = false

    }
}
