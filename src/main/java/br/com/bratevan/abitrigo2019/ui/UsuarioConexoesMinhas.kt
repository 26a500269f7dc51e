/*
 * Shows a list of users in one of three modes chosen by a tab index that MeuSingleton keeps as a
 * string. Mode 0 shows favourited visitors from the local database, mode 1 shows a shuffled set of
 * suggested visitors, and mode 2 shows the shared user list sorted alphabetically. onCreateView
 * binds the adapter, runs the chosen mode and then refreshes the adapter. Each refresh registers a
 * fresh delegate, which the adapter uses to report profile clicks, search state, list
 * replacements, contact saves and an empty favourites list. Saving a contact goes through a
 * runtime permission request whose callback id is 42.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.AlertDialogSimples
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.FecharTeclado
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.model.UsuariosAdapter

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Random

class UsuarioConexoesMinhas : Fragment() {

    private var rootView: View? = null
    private var mcontext: Context? = null

    /**
     * The list handed to the adapter. clicou1, and clicou2 when the shared list is null, swap in a
     * new object, so the adapter only sees it after atualizaAdapter passes it along.
     */
    var listausuarios: ArrayList<Usuario>? = null
    /**
     * Non-null only while a search is active, as set through the pesquisando callback; row clicks
     * then index into this list instead of listausuarios.
     */
    private var listausuariosPesquisa: ArrayList<Usuario>? = null
    private var datasourse: DBAdapter? = null
    /**
     * Tab index held as a numeric string. The clicouN methods do nothing while it is null, so
     * onCreateView assigns it before the first dispatch.
     */
    private var tabPosicao: String? = null
    var adapter: UsuariosAdapter? = null

    /**
     * Kept across the permission request so that onRequestPermissionsResult knows which user to
     * save.
     */
    var usuarioSelecionado: Usuario? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.tabela_fragment, container, false)

        mcontext = activity
        val layout = rootView!!.findViewById<View>(R.id.layoutTabelaGenerica) as RelativeLayout
        layout.setBackgroundColor(VerificaColor().getColor(mcontext!!, R.color.branco))
        val listView = rootView!!.findViewById<View>(R.id.listViewTabela) as ListView
        listView.dividerHeight = 0
        datasourse = DBAdapter(mcontext!!)

        // The adapter and list are built only on the first view creation of this instance; later
        // recreations keep the same list object and attach the existing adapter to the new ListView.
        if (this.listausuarios == null) {
            this.listausuarios = ArrayList()
            adapter = UsuariosAdapter(activity!!, listausuarios!!, MeuSingleton.getInstance().contagemTabConexoes, false)
            val listView2 = rootView!!.findViewById<View>(R.id.listViewTabela) as ListView
            listView2.adapter = adapter
        } else {
            listView.adapter = adapter
        }

        tabPosicao = MeuSingleton.getInstance().clicouTabConexoes

        if (tabPosicao == null)
            tabPosicao = "0"

        // Integer.parseInt throws if the stored tab value is not numeric.
        tabConexoesClicada(Integer.parseInt(tabPosicao!!))

        // If the index is outside 0–2, no clicou method runs, so this call is what attaches the
        // list and the delegate.
        atualizaAdapter()

        MeuSingleton.getInstance().contagemTabConexoes += 1
        val listView2 = rootView!!.findViewById<View>(R.id.listViewTabela) as ListView
        listView2.isFocusable = true

        val listView2Click = rootView!!.findViewById<View>(R.id.listViewTabela) as ListView
        // The position is read against the search results while a search is active. After the
        // profile opens, the keyboard is closed and pesquisar("") is called with fechouBotao set,
        // using the shared searchView, which must not be null.
        listView2Click.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val usuario = if (listausuariosPesquisa != null) listausuariosPesquisa!![position] else listausuarios!![position]
            verPerfilVisitante(usuario, Integer.parseInt(tabPosicao!!))
            if (listausuariosPesquisa != null) {
                FecharTeclado(activity as FragmentActivity)
                adapter!!.pesquisar("", booleanListaSug = true, fechouBotao = true, searchView = MeuSingleton.getInstance().searchView!!)
            }
        }
        return rootView
    }

    /**
     * This does nothing until the view exists. An unknown index still updates tabPosicao but
     * leaves the list as it was.
     */
    fun tabConexoesClicada(tab: Int) {
        if (rootView != null) {
            when (tab) {
                0 ->
                    clicou0()
                1 ->
                    clicou1()
                2 ->
                    clicou2()
            }
            tabPosicao = tab.toString()
        }
    }

    /**
     * The detail fragment is added on top of this one rather than replacing it, and it goes on the
     * "tabs" back stack, so Back returns to this list.
     */
    fun verPerfilVisitante(usuario: Usuario, tabPosicao: Int) {
        val bundle = Bundle()
        bundle.putParcelable("user", usuario)
        bundle.putInt("tabposição", tabPosicao)
        val detalhes = UsuarioConexoesDetalhes()
        detalhes.arguments = bundle
        val transaction: FragmentTransaction
        transaction = (context as FragmentActivity).supportFragmentManager.beginTransaction()
        transaction.add(R.id.frame_container, detalhes, "tabs")
        transaction.addToBackStack("tabs")
        transaction.commit()
    }

    private fun adapterUsuariosListener() {
        // This runs on every atualizaAdapter call and hands the adapter a new delegate each time.
        adapter!!.setListener(object : UsuariosAdapter.UsuarioAdapterDelegate {
            override fun onVerPerfilClick(usuario: Usuario, tabPosicao: Int) {
                verPerfilVisitante(usuario, tabPosicao)
            }

            // The list that is replaced is the search list during a search and the main list
            // otherwise.
            override fun atualizarLista(lista: ArrayList<Usuario>) {
                if (listausuariosPesquisa != null) {
                    listausuariosPesquisa = lista
                } else {
                    listausuarios = lista
                }
            }

            override fun pesquisando(arrayList: ArrayList<Usuario>?) {
                // A null argument ends search mode. Otherwise a copy is kept, so later changes to
                // the adapter's list do not reach it.
                listausuariosPesquisa = if (arrayList != null) ArrayList(arrayList) else null
            }

            override fun onSaveContactClick(usuario: Usuario) {
                usuarioSelecionado = usuario
                val perms = arrayOf("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS")
                // From Marshmallow on, checkPermissions saves the contact at once if both
                // permissions are already granted; otherwise it asks for them first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermissions(42, *perms)
                } else {
                    ClasseApoio(context).salvarContato(usuarioSelecionado!!)
                }
            }

            override fun onListUsuariosFav(isEmpty: Boolean) {
                val layoutAviso = rootView!!.findViewById<LinearLayout>(R.id.layoutAvisoSemConexoesFav)
                layoutAviso.visibility = if (isEmpty) View.VISIBLE else View.GONE
            }
        })
    }

    private fun clicou0() {
        if (mcontext != null && tabPosicao != null && activity != null) {

            chamarGA("Lista Conexões")

            // Clearing and refilling keeps the same list object that the adapter already holds.
            listausuarios!!.clear()
            listausuarios!!.addAll(datasourse!!.listarTodosVisitantesFavoritados())

            atualizaAdapter()

            val layout = rootView!!.findViewById<View>(R.id.layoutAvisoSemConexoesFav) as LinearLayout
            layout.visibility = if (listausuarios!!.isEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    private fun clicou1() {
        if (mcontext != null && tabPosicao != null && activity != null) {

            chamarGA("Lista Conexões Sugeridas")

            listausuarios!!.clear()

            val layout = rootView!!.findViewById<View>(R.id.layoutAvisoSemConexoesFav) as LinearLayout
            layout.visibility = View.GONE

            val apoio = ClasseApoio(mcontext)
            // The array is asked for with 10 and false, and its order is shuffled below.
            val array = apoio.montarArrayRandomVisitantes(10, false)

            //Aleatório sem replicar numeros (não extende a lista original)
            val listaAleatoria = ArrayList<Usuario>()
            val elementPos = ArrayList<Int>()
            // For each slot, random indices are drawn until one comes up that has not been used
            // yet. Every index is therefore taken exactly once, and the result is a reordering of
            // the array of the same size. For example, with size 3 the draws 1, 1, 0, 2, 2, 0, 1
            // yield positions 1, 0, 2. An empty array adds nothing.
            for (i in array.indices) {
                var n: Int
                do {
                    n = Random().nextInt(array.size)
                } while (elementPos.contains(n))
                listaAleatoria.add(array[n])
                elementPos.add(n)
            }

            listausuarios = ArrayList(listaAleatoria)

            atualizaAdapter()
        }
    }

    private fun clicou2() {
        if (mcontext != null && tabPosicao != null && activity != null) {

            chamarGA("Lista Usuarios")

            val layout = rootView!!.findViewById<View>(R.id.layoutAvisoSemConexoesFav) as LinearLayout
            layout.visibility = View.GONE

            listausuarios!!.clear()

            // With no shared list, the cleared list is replaced by a new empty one.
            if (MeuSingleton.getInstance().listaUsuarios == null) {
                listausuarios = ArrayList()
            } else {
                listausuarios!!.addAll(MeuSingleton.getInstance().listaUsuarios!!)
            }

            // The sort is done in place on the fragment's own list. Only the element references
            // were copied, so the shared list in MeuSingleton keeps its order.
            ClasseApoio(context).colocarEmOrdemAlfabeticaUsuarios(listausuarios!!)

            atualizaAdapter()

        }
    }

    private fun chamarGA(local: String) {
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(mcontext!!)
        // The cast requires the host activity to be an AtividadePrincipal; the label string is
        // recorded as the current screen.
        mFirebaseAnalytics.setCurrentScreen(activity as AtividadePrincipal, local, "atividadeprincipal")
    }

    fun atualizaAdapter() {
        // Uses clicouTabConexoes in MeuSingleton as a numeric string; when it is not set, the "0"
        // default chosen in onCreateView is applied here too.
        adapter!!.atualizar(listausuarios!!, (MeuSingleton.getInstance().clicouTabConexoes ?: "0").toInt())
        adapterUsuariosListener()
    }

    private fun checkPermissions(callbackId: Int, vararg permissionsId: String) {
        var permissions = true
        // Every permission is combined with AND, so a single missing one causes the whole set to
        // be requested.
        for (p in permissionsId) {
            permissions = permissions && ContextCompat.checkSelfPermission(activity!!, p) == PackageManager.PERMISSION_GRANTED
        }

        if (!permissions && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissionsId, callbackId)
        } else {
            ClasseApoio(context).salvarContato(usuarioSelecionado!!)
        }
    }

    /**
     * The result arrives in this fragment because the request was made with the fragment's own
     * requestPermissions.
     */
    override fun onRequestPermissionsResult(callbackId: Int, permissions: Array<String>, grantResults: IntArray) {
        when (callbackId) {
            42 -> {
                // Empty results mean the request was cancelled
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ClasseApoio(context).salvarContato(usuarioSelecionado!!)
                } else {
                    AlertDialogSimples(activity, mcontext!!.resources.getString(R.string.Alerta), mcontext!!.resources.getString(R.string.O_aplicativo_não_tem_permissão_de_acesso_aos_contatos_))
                }
            }
        }
    }
}
