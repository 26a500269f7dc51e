package br.com.bratevan.abitrigo2019.ui

import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

/**
 * The programme by day, search, highlights, filter, liking an activity and "remind me" (a favourite
 * with a calendar event). The seeded programme is on 16 and 17/09/2019; "now" is set with
 * AppDeTeste.comAgora (the app opens on today's day and shows highlights that haven't ended).
 */
@RunWith(RobolectricTestRunner::class)
class ProgramacaoFragmentTest {

    @get:Rule
    val servidor = ServidorDeTeste()

    /**
     * Each access fetches the application again, so the property never holds on to a stale
     * instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The logged-in user's main screen and its drawer's "Programação" row, once the list came from the server. */
    private fun abrirProgramacao(principal: AtividadePrincipal): ProgramacaoFragment {
        val programacao = AppDeTeste.abrirMenu(principal, "ProgramacaoFragment") as ProgramacaoFragment
        // Returns only once rows are shown, so callers read the server's programme and not an
        // empty list.
        AppDeTeste.esperar(5000) { lista(programacao).childCount > 0 }
        return programacao
    }

    private fun abrirPrincipal(): AtividadePrincipal {
        AppDeTeste.iniciarProvedores()
        AppDeTeste.logar()
        return AppDeTeste.abrirPrincipal()
    }

    private fun lista(tela: ProgramacaoFragment): ListView = tela.requireView().findViewById(R.id.listView)

    private fun titulos(tela: ProgramacaoFragment): List<String?> {
        val adapter = lista(tela).adapter
        // Items that are not a Programa, or have no title, are left out of the list.
        return (0 until adapter.count).mapNotNull { (adapter.getItem(it) as? Programa)?.titulo }
    }

    /** The row of the list's [n]-th activity as the list shows it (below the highlights header, if any). */
    private fun linha(tela: ProgramacaoFragment, n: Int): View {
        // ListView positions count header rows too: with the highlights header, activity 0 is at
        // position 1.
        val posicao = n + lista(tela).headerViewsCount
        // A row that is not laid out yet is built from the adapter at that same header-shifted
        // position.
        return lista(tela).getChildAt(posicao) ?: lista(tela).adapter.getView(posicao, null, lista(tela))
    }

    private fun curtidasNoServidor(id: String): String {
        val json = ConexaoServidor.executaHttpPostParametros("http://x/app/config/curtirPrograma.php",
            mapOf("condicao" to "buscar"), app)
        // The pattern expects this exact spacing and quoted numbers; any other form makes find
        // return null and the !! throw.
        return Regex("\"id\": \"$id\", \"curtidas\": \"(\\d+)\"").find(json)!!.groupValues[1]
    }

    @Test
    fun programacaoPorDiaComBuscaEFiltro() = AppDeTeste.comAgora("10/08/2019 09:00") {
        val principal = abrirPrincipal()
        val programacao = abrirProgramacao(principal)
        // outside the event it opens on its first day
        assertTrue(programacao.requireView().findViewById<TextView>(R.id.tvDia).text.contains("16"))
        assertEquals(listOf("Official opening", "Panel: the wheat market"), titulos(programacao))

        // The right arrow moves to the next day, the 17th, with its three activities.
        programacao.requireView().findViewById<View>(R.id.btnDir).performClick()
        AppDeTeste.esperar(1000)
        assertEquals(listOf("Sustainability in the wheat industry", "Round table: flour quality", "Closing and awards"),
            titulos(programacao))

        val busca = principal.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_pesquisa).actionView as SearchView
        // Upper-case "ROUND" still finds "Round table", so the search ignores case.
        busca.setQuery("ROUND", false)
        AppDeTeste.esperar(500)
        assertEquals(listOf("Round table: flour quality"), titulos(programacao))
        busca.setQuery("xyz", false)
        AppDeTeste.esperar(500)
        assertEquals(View.VISIBLE, programacao.requireView().findViewById<View>(R.id.tvSemResultados).visibility)
        // Clearing the query brings back the whole day before the filter is applied.
        busca.findViewById<View>(R.id.search_close_btn).performClick()

        // filter by type: the filter screen lists the types and rooms, "Aplicar" comes back filtered
        shadowOf(principal).clickMenuItem(R.id.menu_filtro)
        AppDeTeste.esperar(1000)
        val filtro = AppDeTeste.telaAtual(principal) as ProgramaFiltroFragment
        val tipos = filtro.requireView().findViewById<ViewGroup>(R.id.layoutfiltroativ)
        val nomes = (0 until tipos.childCount).map { tipos.getChildAt(it).findViewById<TextView>(R.id.tvAtivFiltro).text.toString() }
        assertEquals(listOf("CEREMONY", "PANEL", "ROUND TABLE", "TALK"), nomes)
        assertEquals(3, filtro.requireView().findViewById<ViewGroup>(R.id.layoutfiltrosalas).childCount)
        // Only TALK is ticked, so after "Aplicar" only the single talk remains.
        tipos.getChildAt(nomes.indexOf("TALK")).findViewById<ImageButton>(R.id.cbFiltroAtiv).performClick()
        shadowOf(principal).clickMenuItem(R.id.aplicar)
        AppDeTeste.esperar(1500)
        val filtrada = AppDeTeste.telaAtual(principal) as ProgramacaoFragment
        assertEquals(listOf("Sustainability in the wheat industry"), titulos(filtrada))
    }

    /** The whole year is read, the big pager has its adapter and a tap under the header reaches its own row. */
    @Test
    fun destaquesDoDiaETocarNaLinhaAbaixoDeles() = AppDeTeste.comAgora("17/09/2019 08:00") {
        val principal = abrirPrincipal()
        val programacao = abrirProgramacao(principal)
        // on the event's second day, with two highlights that haven't ended: the header carousel
        assertEquals(1, lista(programacao).headerViewsCount)
        val grande = lista(programacao).getChildAt(0).findViewById<ViewPager>(R.id.viewPagerdestaques)
        assertEquals(4, grande.adapter!!.count) // [2nd, 1st, 2nd, 1st]: an endless carousel
        val paginas = (0 until grande.childCount).map { grande.getChildAt(it).findViewById<TextView>(R.id.tvTitulo).text.toString() }
        assertEquals(setOf("Sustainability in the wheat industry", "Round table: flour quality"), paginas.toSet())

        // Position 1 is the first activity, because the carousel header takes position 0.
        lista(programacao).performItemClick(linha(programacao, 0), 1, 0)
        AppDeTeste.esperar(2000)
        val detalhes = AppDeTeste.telaAtual(principal) as ProgramaDetalhesFragment
        assertEquals("Sustainability in the wheat industry", detalhes.programa!!.titulo)
    }

    @Test
    fun curtirAtividadeNaListaENosDetalhes() = AppDeTeste.comAgora("10/08/2019 09:00") {
        val principal = abrirPrincipal()
        val programacao = abrirProgramacao(principal)
        val painel = linha(programacao, 1)
        painel.findViewById<View>(R.id.layoutBotaoCurtir).performClick()
        // The like goes to the server asynchronously, so this waits for the count to change from 0
        // to 1.
        AppDeTeste.esperar(3000) { painel.findViewById<TextView>(R.id.tvCurtidas).text == "1" }
        assertTrue(painel.findViewById<ImageButton>(R.id.btCoracao).isSelected)
        // "2" is the panel's id on the server, the second activity of the first day.
        assertEquals("1", curtidasNoServidor("2"))

        // Position 1 is used as is, since this test relies on there being no header row on this
        // date.
        lista(programacao).performItemClick(painel, 1, 0)
        AppDeTeste.esperar(2000)
        val detalhes = AppDeTeste.telaAtual(principal) as ProgramaDetalhesFragment
        val coracao = detalhes.requireView().findViewById<View>(R.id.layoutBtCoracao)
        assertTrue(coracao.findViewById<ImageButton>(R.id.btcoracao).isSelected)
        coracao.performClick()
        AppDeTeste.esperar(3000) { !coracao.findViewById<ImageButton>(R.id.btcoracao).isSelected }
        assertEquals("0", coracao.findViewById<TextView>(R.id.tvcoracao).text.toString())
        assertEquals("0", curtidasNoServidor("2"))
    }

    /**
     * On first use the calendar is asked for; the user's answer reaches the activity that asked, which makes the event.
     * With the calendar permissions granted, adding the event asks for nothing more.
     */
    @Test
    fun lembrarMeCriaERemoveOEventoNoCalendario() = AppDeTeste.comAgora("10/08/2019 09:00") {
        val principal = abrirPrincipal()
        val programacao = abrirProgramacao(principal)
        val calendario = shadowOf(app.contentResolver)
        // the device's one writable calendar has id 7
        fun calendarios() = calendario.setCursor(CalendarContract.Calendars.CONTENT_URI, RoboCursor().apply {
            setColumnNames(listOf(CalendarContract.Calendars._ID))
            setResults(arrayOf(arrayOf<Any>(7)))
        })
        calendarios()

        linha(programacao, 0).findViewById<ImageView>(R.id.ivLembrar).performClick()
        // The activity becomes a favourite at once, before the permission is answered.
        assertTrue(DBAdapter(app).atividadeEhFavorita("1"))
        val pedido = shadowOf(principal).lastRequestedPermission
        assertEquals(80, pedido.requestCode)
        // Nothing reaches the calendar until the permission answer arrives.
        assertTrue(calendario.insertStatements.isEmpty())
        // Permissions are granted before the answer is delivered, so the insert that follows
        // passes its check.
        shadowOf(app).grantPermissions(*pedido.requestedPermissions)
        // The same request code, 80, must come back for the activity to make the event.
        principal.onRequestPermissionsResult(80, pedido.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals(2, calendario.insertStatements.size) // one event and its reminder
        val (evento, lembrete) = calendario.insertStatements
        assertEquals(CalendarContract.Events.CONTENT_URI, evento.uri)
        assertEquals("Official opening", evento.contentValues.getAsString(CalendarContract.Events.TITLE))
        assertEquals("Auditório Principal", evento.contentValues.getAsString(CalendarContract.Events.EVENT_LOCATION))
        assertEquals(7, evento.contentValues.getAsInteger(CalendarContract.Events.CALENDAR_ID))
        assertEquals("America/Sao_Paulo", evento.contentValues.getAsString(CalendarContract.Events.EVENT_TIMEZONE))
        assertEquals(10, lembrete.contentValues.getAsInteger(CalendarContract.Reminders.MINUTES))
        // After the grant, adding the event did not ask for permission again.
        assertSame(pedido, shadowOf(principal).lastRequestedPermission)

        // the device's calendar now holds the event; "remind me" again, from the details, removes it
        calendario.setCursor(CalendarContract.Events.CONTENT_URI, RoboCursor().apply {
            setColumnNames(listOf(CalendarContract.Events._ID, CalendarContract.Events.TITLE))
            setResults(arrayOf(arrayOf<Any>(1, "Official opening")))
        })
        calendarios()
        lista(programacao).performItemClick(linha(programacao, 0), 0, 0)
        AppDeTeste.esperar(2000)
        val lembrar = AppDeTeste.telaAtual(principal)!!.requireView().findViewById<ImageButton>(R.id.btlembrar)
        assertTrue(lembrar.isSelected)
        lembrar.performClick()
        // The toggle happens at once, without waiting for the calendar.
        assertFalse(lembrar.isSelected)
        assertFalse(DBAdapter(app).atividadeEhFavorita("1"))
        // The event is removed by matching calendar id, title and location, in that order.
        assertEquals(listOf("7", "Official opening", "Auditório Principal"), calendario.deleteStatements.single().selectionArgs.toList())
    }
}
