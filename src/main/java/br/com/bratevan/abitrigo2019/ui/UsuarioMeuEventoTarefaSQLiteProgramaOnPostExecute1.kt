/*
 * Click handler for the programme rows of UsuarioMeuEvento: opens ProgramaDetalhesFragment for the
 * clicked programme in frame_container.
 */
package br.com.bratevan.abitrigo2019.ui

import android.os.Bundle
import android.view.View

import br.com.bratevan.abitrigo2019.R

internal class UsuarioMeuEventoTarefaSQLiteProgramaOnPostExecute1 internal constructor(private val tarefa: UsuarioMeuEvento.TarefaSQLitePrograma) : View.OnClickListener {

    override fun onClick(v: View) {
        val bPrograma = Bundle()
        // The view's tag must be an Int index into listaTabelaPrgFav; for example, tag 2 passes
        // the third programme.
        bPrograma.putParcelable("prg", tarefa.evento.listaTabelaPrgFav!![v.tag as Int])

        // Pegar activity do x fragment e usar fragment manager
        val visualizarProgramaFragment = ProgramaDetalhesFragment()
        visualizarProgramaFragment.arguments = bPrograma
        val transaction = tarefa.evento.activity!!.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frame_container, visualizarProgramaFragment)
        // The back stack entry lets Back return to the event screen.
        transaction.addToBackStack(null)
        transaction.commit()
    }
}
