/*
 * Covers the Connections screens against the test server: the three tabs, the toolbar search, one
 * attendee's details with the call, e-mail, contacts and site actions, and favouriting in both
 * directions. abrirConexoes must run first in every test. It sets principal, clears the cached
 * attendee list and waits for the home screen to refill it. It then stores any requested
 * favourites and opens Connections from My event. aba and nomes switch tabs and read the names
 * from the selected tab's list. Favourites live in DBAdapter and attendees in MeuSingleton, so the
 * tests read and change both directly.
 */
package br.com.bratevan.abitrigo2019.ui

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.viewpager.widget.ViewPager
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver

/** Connections (favourites, suggestions, all attendees), search and an attendee's details. */
@RunWith(RobolectricTestRunner::class)
class UsuarioConexoesTest {
    @get:Rule val servidor = ServidorDeTeste()

    /**
     * Assigned only by abrirConexoes; reading it before that call throws.
     */
    private lateinit var principal: AtividadePrincipal

    /** My event (drawer row) → Connections: "add connections" with no favourites, else "see all" of My connections. */
    private fun abrirConexoes(vararg favoritos: String): UsuarioConexoes {
        AppDeTeste.iniciarProvedores()
        AppDeTeste.logar()
        // Cleared so the wait below can only pass once the home screen has loaded the attendees
        // again, not at once on a list already in the singleton.
        MeuSingleton.instance.listaUsuarios = null
        principal = AppDeTeste.abrirPrincipal()
        // the home screen brings the attendees
        check(AppDeTeste.esperar(10000) { MeuSingleton.instance.listaUsuarios != null })
        // Favourites are stored after the list arrives and before Connections opens, so its tabs
        // are built with them.
        for (id in favoritos) DBAdapter(principal).clicouVisitanteFavoritar(id)
        val daInicial = MeuSingleton.instance.listaUsuarios
        AppDeTeste.abrirMenu(principal, "UsuarioMeuEvento").requireView()
            .findViewById<View>(if (favoritos.isEmpty()) R.id.btIncluir else R.id.btVerTodas).performClick()
        // Connections asks the server for the attendees once more and rebuilds its tabs with them
        check(AppDeTeste.esperar(10000) { MeuSingleton.instance.listaUsuarios !== daInicial })
        AppDeTeste.esperar(500)
        return AppDeTeste.telaAtual(principal) as UsuarioConexoes
    }

    private fun aba(conexoes: UsuarioConexoes, n: Int): UsuarioConexoesMinhas {
        val v = conexoes.requireView()
        v.findViewById<TabLayout>(R.id.tablayout).getTabAt(n)!!.select()
        AppDeTeste.esperar(500)
        // The tests use index 0 for My connections, 1 for suggestions and 2 for all attendees; the
        // cast throws if the adapter's item is not a UsuarioConexoesMinhas.
        return (v.findViewById<ViewPager>(R.id.viewpagermeuperfildados).adapter as UsuarioConexoes.TabsAdapter).getItem(n) as UsuarioConexoesMinhas
    }

    private fun nomes(aba: UsuarioConexoesMinhas): List<String> {
        val a = aba.requireView().findViewById<ListView>(R.id.listViewTabela).adapter
        // nome!! throws if any listed attendee has no name.
        return (0 until a.count).map { (a.getItem(it) as Usuario).nome!! }
    }

    @Test
    fun todosPesquisaDetalhesEFavorito() {
        val conexoes = abrirConexoes()
        val todas = aba(conexoes, 2)
        assertEquals(listOf("Ana Pereira", "Bruno Santos", "Carla Facebook"), nomes(todas))

        val busca = principal.toolbar!!.menu.findItem(R.id.menu_pesquisa)
        assertTrue(busca.isVisible)
        // The action view is expanded before the query is set. "padaria" matches none of the names
        // but does match the company shown later in the details, so the filter looks beyond names.
        busca.expandActionView()
        (busca.actionView as SearchView).setQuery("padaria", false)
        AppDeTeste.esperar(300)
        assertEquals(listOf("Bruno Santos"), nomes(todas))

        val lista = todas.requireView().findViewById<ListView>(R.id.listViewTabela)
        // A real row view from getView is passed, so the click handler receives a view and not
        // null.
        lista.performItemClick(lista.adapter.getView(0, null, lista), 0, 0)
        AppDeTeste.esperar(1000)
        val detalhes = principal.supportFragmentManager.findFragmentByTag("tabs") as UsuarioConexoesDetalhes
        val d = detalhes.requireView()
        assertEquals("Bruno Santos", d.findViewById<TextView>(R.id.tvnome).text.toString())
        assertEquals("Padaria Central", d.findViewById<TextView>(R.id.tvempresa).text.toString())
        assertEquals("+55 19 5555-1002", d.findViewById<TextView>(R.id.tvtelefone).text.toString())
        // opening the profile ended the search
        assertEquals(3, nomes(todas).size)

        d.findViewById<View>(R.id.btfavoritar).performClick()
        // The details button writes straight to DBAdapter, so id "2" is already a favourite when
        // checked; after going back, My connections lists that attendee alone.
        assertTrue(DBAdapter(principal).visitanteEhFavorito("2"))
        principal.onBackPressed()
        AppDeTeste.esperar(1500)
        assertEquals(listOf("Bruno Santos"), nomes(aba(conexoes, 0)))
    }

    /** Suggestions: everyone sharing interests first and then the rest, never me nor a favourite. */
    @Test
    fun sugestoesSemMimNemFavoritos() {
        val conexoes = abrirConexoes()
        // Sorted because the order follows shared interests, which this test does not fix; the
        // logged-in user never appears here.
        assertEquals(listOf("Bruno Santos", "Carla Facebook"), nomes(aba(conexoes, 1)).sorted())
        assertEquals(emptyList<String>(), nomes(aba(conexoes, 0))) // no favourites yet
        DBAdapter(principal).clicouVisitanteFavoritar("2")
        // The favourite is stored directly, then another tab is selected before going back to
        // suggestions, whose list then drops the new favourite.
        aba(conexoes, 2)
        assertEquals(listOf("Carla Facebook"), nomes(aba(conexoes, 1)))
    }

    /** An attendee's details: call (digits only; a refused permission warns), e-mail, save to the contacts (once), the site. */
    @Test
    fun detalhesLigarEmailContatoESite() {
        val conexoes = abrirConexoes()
        val agenda = ArrayList<String>()
        // Replaces the contacts provider. query answers every request with one DISPLAY_NAME row
        // per entry in agenda, so the app's duplicate check sees exactly that list; insert, update
        // and delete change nothing.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(arrayOf(ContactsContract.Contacts.DISPLAY_NAME)).apply { agenda.forEach { addRow(arrayOf(it)) } }
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        val todas = aba(conexoes, 2)
        val lista = todas.requireView().findViewById<ListView>(R.id.listViewTabela)
        // Row 1 of the all-attendees tab, the attendee whose phone, e-mail and site are checked
        // below.
        lista.performItemClick(lista.adapter.getView(1, null, lista), 1, 0)
        AppDeTeste.esperar(1000)
        val d = principal.supportFragmentManager.findFragmentByTag("tabs")!!.requireView()

        d.findViewById<View>(R.id.layoutTelefone).performClick()
        val pedido = shadowOf(principal).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), pedido.requestedPermissions.toList())
        // The permission request's started activity is taken off the queue, so the null check
        // after the denial proves that no call intent followed.
        shadowOf(principal).nextStartedActivity // the system's permission dialog
        // The denial is delivered by hand, with the request's own code and permissions.
        principal.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(principal).nextStartedActivity)
        assertEquals(principal.getString(R.string.O_aplicativo_não_tem_permissão_para_fazer_ligação_),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        // All three permissions are granted at once, so neither the call nor the contacts action
        // asks again.
        shadowOf(principal.application).grantPermissions(Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        d.findViewById<View>(R.id.layoutTelefone).performClick()
        var intent = shadowOf(principal).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, intent.action)
        // The tel URI keeps digits only: the plus, the spaces and the dash of the stored number
        // are dropped.
        assertEquals("tel:551955551002", intent.dataString)
        d.findViewById<View>(R.id.btmsg).performClick()
        intent = shadowOf(principal).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto:bruno@exemplo.com", intent.dataString)

        d.findViewById<View>(R.id.btagenda).performClick()
        intent = shadowOf(principal).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, intent.action)
        val dados = intent.getParcelableArrayListExtra<ContentValues>(ContactsContract.Intents.Insert.DATA)!!
        // Unlike the dialled number, the contact rows carry the name and the phone exactly as
        // stored, formatting included.
        assertTrue(dados.any { it.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME) == "Bruno Santos" })
        assertTrue(dados.any { it.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER) == "+55 19 5555-1002" })
        // once in the contacts, a notice instead
        agenda.add("Bruno Santos")
        d.findViewById<View>(R.id.btagenda).performClick()
        // With the name already in agenda, no intent is started and a dialog explains why.
        assertNull(shadowOf(principal).nextStartedActivity)
        assertEquals(principal.getString(R.string.Estecontatojáexisteemsuaagenda_),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        d.findViewById<View>(R.id.layoutSite).performClick()
        AppDeTeste.esperar(500)
        val site = principal.supportFragmentManager.findFragmentByTag("webview") as WebFragment
        // The site opens in a WebFragment tagged "webview", with the server's static page as its
        // "url" argument.
        assertEquals(servidor.endereco + "/estaticos/pagina.html", site.requireArguments().getString("url"))
    }

    /** A favourite removed in the details opened from My connections is gone from that tab on return. */
    @Test
    fun desfavoritarNosDetalhesAtualizaMinhasConexoes() {
        // Favourites "2" and "3" are stored before Connections opens, so it is entered through
        // "see all" and tab 0 lists both.
        val minhas = aba(abrirConexoes("2", "3"), 0)
        assertEquals(listOf("Bruno Santos", "Carla Facebook"), nomes(minhas))

        val lista = minhas.requireView().findViewById<ListView>(R.id.listViewTabela)
        lista.performItemClick(lista.adapter.getView(0, null, lista), 0, 0)
        AppDeTeste.esperar(1000)
        // Unfavourites the first row. The same minhas fragment reference is read after going back,
        // so the tab must refresh in place.
        principal.supportFragmentManager.findFragmentByTag("tabs")!!.requireView().findViewById<View>(R.id.btfavoritar).performClick()
        principal.onBackPressed()
        AppDeTeste.esperar(2000)
        assertEquals(listOf("Carla Facebook"), nomes(minhas))
    }
}
