package br.com.bratevan.abitrigo2019.ui

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Expositor
import br.com.bratevan.abitrigo2019.bean.Nota
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.interfaces.DelegateNotaSalva
import br.com.bratevan.abitrigo2019.interfaces.FecharTeclado
import br.com.bratevan.abitrigo2019.model.DBAdapter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Escreve uma anotação nova ou edita uma existente. Argumentos: "nota" (a nota a editar) ou
 * "expo" / "prg" (o expositor ou a atividade a que a nota nova fica ligada); sem nenhum deles
 * (o Meu evento manda só "meuevento") a nota é de "Outras anotações". Ao salvar, a tela que
 * volta recebe clicouBotaoSalvarNota se for um DelegateNotaSalva (o Meu evento).
 */
class NotasEscreverFragment : Fragment() {
    private var nota: Nota? = null
    private var nomeExpAtiv: String? = null
    private var tipo: String? = null
    private var etNota: EditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.notas_escrever_fragment, container, false)

        //noinspection ConstantConditions
        val mActivity = activity!!
        (mActivity as AtividadePrincipal).mDrawerToggle!!.isDrawerIndicatorEnabled = false
        setHasOptionsMenu(true)
        mActivity.title = mActivity.resources.getString(R.string.Minhasanotações)

        // Uma nota existente mantém o tipo e o vínculo; uma nova é ligada ao expositor ou à
        // atividade recebidos, com o mesmo rótulo "id-nome" que o Notas_fragment monta.
        if (arguments!!.getParcelable<Parcelable>("nota") != null) {
            nota = arguments!!.getParcelable("nota")
            nomeExpAtiv = nota!!.nomeExpAtiv
            tipo = nota!!.tipo
        } else if (arguments!!.getParcelable<Parcelable>("expo") != null) {
            val expositor = arguments!!.getParcelable<Expositor>("expo")
            // Example: id 12 and empresa Alpha give "12-Alpha".
            nomeExpAtiv = "${expositor!!.id}-${expositor.empresa}"
            tipo = "Expositores"
        } else if (arguments!!.getParcelable<Parcelable>("prg") != null) {
            val programa = arguments!!.getParcelable<Programa>("prg")
            nomeExpAtiv = "${programa!!.id}-${programa.titulo}"
            tipo = "Programação"
        } else {
            nomeExpAtiv = ""
            tipo = "Outras anotações"
        }

        // Mostra só o nome, como a lista de notas (o texto depois do primeiro "-")
        val tvNomeExpPrg = v.findViewById<TextView>(R.id.tvNomeExpPrgNota)
        // Splits at the first "-" only, so "7-Pão-de-mel" shows "Pão-de-mel". With no "-", the
        // whole text shows.
        tvNomeExpPrg.text = nomeExpAtiv!!.substringAfter("-")
        tvNomeExpPrg.visibility = if (nomeExpAtiv!!.isEmpty()) View.GONE else View.VISIBLE

        etNota = v.findViewById(R.id.etNota)
        if (nota != null) etNota!!.setText(nota!!.texto)

        return v
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        for (i in 0 until menu.size()) {
            // Só o item OK (posição 5) fica visível
            if (i != 5) {
                menu.getItem(i).isVisible = false
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_ok) {
            salvarNota()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Grava a nota com a data e a hora de agora (nos formatos que a lista de notas lê), volta à
     * tela anterior e avisa o Meu evento, se for ele que está de volta.
     */
    private fun salvarNota() {
        val mActivity = activity!!
        val texto = etNota!!.text.toString()
        // Uma nota vazia não é gravada
        if (texto.trim().isNotEmpty()) {
            val agora = Date()
            // Uses the device locale and zone. Time is 24-hour (HH:mm:ss).
            val data = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(agora)
            val hora = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(agora)
            val bancoDados = DBAdapter(mActivity)
            if (nota != null) {
                // An edit replaces text, date and time. Kind and link stay.
                bancoDados.atualizarNota(texto, nota!!.posicao, data, hora)
            } else {
                bancoDados.inserirNota(texto, data, hora, nomeExpAtiv!!, tipo!!)
            }
        }
        // The keyboard closes even when nothing was saved.
        FecharTeclado(mActivity)

        val fragmentManager = mActivity.supportFragmentManager
        // Popped immediately, so findFragmentById sees the returning screen rather than this one.
        fragmentManager.popBackStackImmediate()
        val fra = fragmentManager.findFragmentById(R.id.frame_container)
        if (fra is DelegateNotaSalva) {
            fra.clicouBotaoSalvarNota()
        }
    }

    /**
     * Chamado pela AtividadePrincipal no botão voltar: fecha o teclado e deixa a volta seguir,
     * sem gravar.
     */
    fun clicouBotaoVoltar(): Boolean {
        FecharTeclado(activity)
        return true
    }
}
