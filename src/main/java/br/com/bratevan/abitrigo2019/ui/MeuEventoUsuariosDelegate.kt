/*
 * Callbacks for the favourite-users list of UsuarioMeuEvento. They reach that screen through the
 * TarefaSQLiteUsuario task they are built with, whose evento supplies the context, views and
 * shared state. Clicks open a profile fragment or start saving a contact, a refresh launches a new
 * TarefaSQLiteUsuario, and onListUsuariosFav updates the connection counter from the local
 * database.
 */
package br.com.bratevan.abitrigo2019.ui

import android.Manifest
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.View

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.UsuariosAdapter

import java.util.ArrayList

import android.widget.TextView

class MeuEventoUsuariosDelegate internal constructor(private val tarefa: UsuarioMeuEvento.TarefaSQLiteUsuario) : UsuariosAdapter.UsuarioAdapterDelegate {
    override fun pesquisando(listaBuscaUsuarios: ArrayList<Usuario>?) {

    }

    override fun atualizarLista(lista: ArrayList<Usuario>) {
        // Reloads by starting a new task on the shared thread pool, since an AsyncTask instance
        // can execute only once.
        tarefa.evento.TarefaSQLiteUsuario().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }


    override fun onVerPerfilClick(usuario: Usuario, tabPosicao: Int) {
        val bPerfil = Bundle()
        bPerfil.putParcelable("user", usuario)
        bPerfil.putInt("tabposição", 0)
        val a = ClasseApoio(tarefa.evento.mcontext!!)
        a.irFragment(UsuarioConexoesDetalhes(), bPerfil)     }

    override fun onSaveContactClick(usuario: Usuario) {
        // Kept on evento because checkPermissions receives only the request code 42 and the
        // permission names, not the user.
        tarefa.evento.usuarioSelecionado = usuario
        val PERMISSIONS = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tarefa.evento.checkPermissions(42, *PERMISSIONS)

        } else {
            val a = ClasseApoio(tarefa.evento.context)
            a.salvarContato(tarefa.evento.usuarioSelecionado!!)

        }
    }

    override fun onListUsuariosFav(vazio: Boolean) {
        val bd = DBAdapter(tarefa.evento.mcontext!!)
        val listaFav = bd.listarTodosVisitantesFavoritados()
        var texto: String
        // Counts above 1000 show as +999: 1001 gives +999, while exactly 1000 still shows 1000.
        if (listaFav.size > 1000) {
            texto = "+999"
        } else {
            texto = "" + listaFav.size
        }
        val tvNumeroConexoes = tarefa.evento.viewusuario!!.findViewById<View>(R.id.tvnumeroconexoes) as TextView
        tvNumeroConexoes.text = texto
        if (vazio) {
            tarefa.evento.setViewSemConexoesMinhas()

        }
    }


}
