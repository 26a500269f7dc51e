/*
 * Opens the profile detail fragment for a tapped favourite user in the list.
 */
package br.com.bratevan.abitrigo2019.ui

import android.os.Bundle
import android.view.View
import android.widget.AdapterView

import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio

import java.util.ArrayList

internal class UsuarioMeuEventoTarefaSQLiteUsuarioOnPostExecute2 internal constructor(private val tarefa: UsuarioMeuEvento.TarefaSQLiteUsuario, private val listaVisitantesFav: ArrayList<Usuario>) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val bPerfil = Bundle()
        // position indexes listaVisitantesFav, so that list must match the order of the adapter's
        // rows; the profile always opens on tab 0.
        bPerfil.putParcelable("user", listaVisitantesFav[position])
        bPerfil.putInt("tabposição", 0)
        val a = ClasseApoio(tarefa.evento.mcontext!!)
        a.irFragment(UsuarioConexoesDetalhes(), bPerfil)
    }
}
