package br.com.bratevan.abitrigo2019.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.TimelineApoio
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The home screen as the app opens it for the stored user (AtividadePrincipal's first screen), once its timeline came. */
internal fun abrirInicio(): InicioFragment {
    // The first screen of AtividadePrincipal must be InicioFragment, or the cast fails. The wait
    // lasts up to 8 s, until the timeline has items.
    AppDeTeste.iniciarProvedores()
    val principal = AppDeTeste.abrirPrincipal()
    val inicio = AppDeTeste.telaAtual(principal) as InicioFragment
    AppDeTeste.esperar(8000) { (inicio.adapterTimeline?.itemCount ?: 0) > 0 }
    return inicio
}

internal fun timeline(inicio: InicioFragment): RecyclerView = inicio.requireView().findViewById(R.id.recycleViewTimeline)

/**
 * Only laid-out rows have a view holder. A post that is not laid out gives null, and the cast
 * fails.
 */
internal fun post(inicio: InicioFragment, posicao: Int) =
    timeline(inicio).findViewHolderForAdapterPosition(posicao) as InicioFragment.ViewHolder

internal fun textos(inicio: InicioFragment): List<String> =
    (0 until timeline(inicio).adapter!!.itemCount).map { post(inicio, it).tvTexto.text.toString() }

/** A request to the stand-in server as the app makes it (telainicial2019v2.php). */
internal fun pedirAoServidor(vararg campos: Pair<String, Any>): String = ConexaoServidor.executaHttpPostParametros(
    "http://x/app/config/telainicial2019v2.php", mapOf(*campos), RuntimeEnvironment.getApplication())

/** The home screen, deleting one's own post by swiping it and a highlight's video; a highlight opens the screen it names. */
@RunWith(RobolectricTestRunner::class)
class InicioFragmentTest {

    @get:Rule
    val servidor = ServidorDeTeste()

    // Asks the server directly, not through the screen. Texts arrive as non-lossy ASCII escapes
    // and are decoded before comparing.
    private fun textosNoServidor(): List<String> {
        val posts = JSONArray(pedirAoServidor("condicao" to "buscar_timeline", "limiteInicial" to 0)).getJSONObject(0).getJSONArray("timeline")
        return (0 until posts.length()).map { TimelineApoio(null).decodeFromNonLossyAscii(posts.getJSONObject(it).getString("texto")) }
    }

    /** A finger dragging the post at [posicao] from the right edge to the left, as ItemTouchHelper reads it. */
    private fun arrastarParaEsquerda(lista: RecyclerView, posicao: Int) {
        // The drag runs along the row's vertical middle and starts at 90% of the list's width.
        val item = lista.findViewHolderForAdapterPosition(posicao)!!.itemView
        val y = item.top + item.height / 2f
        val x = lista.width * 0.9f
        val antes = lista.adapter!!.itemCount
        var t = SystemClock.uptimeMillis()
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Ten moves of 8% of the width, 10 ms apart, take the finger from 0.9 to 0.1 of the width.
        // The up event lands at 0.9 − 0.8 = 0.1 as well.
        for (k in 1..10) { t += 10; lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x - k * lista.width * 0.08f, y, 0)) }
        lista.dispatchTouchEvent(MotionEvent.obtain(t + 10, t + 10, MotionEvent.ACTION_UP, x - lista.width * 0.8f, y, 0))
        // The wait also returns when nothing leaves: swiping someone else's post keeps the count,
        // as the other test asserts.
        AppDeTeste.esperar(1000) { lista.adapter!!.itemCount != antes } // the post slides out
    }

    @Test
    fun inicioMostraDestaquesSugestoesAcontecendoAgoraETimelineEmPaginas() {
        // Pages hold ten posts. The first page shows Post 11 to Post 2; the next adds Post 1 and
        // the two seeded posts, 13 in all.
        for (i in 1..10) pedirAoServidor("condicao" to "postar", "id_visitante" to "2", "comentario" to "Post $i")
        AppDeTeste.logar()
        val principal = abrirInicio().activity as AtividadePrincipal
        // the programme is kept on the device once its screen was opened; "now" is during the panel
        AppDeTeste.abrirMenu(principal, "ProgramacaoFragment")
        // This post is made after the first load, so seeing it on top proves the reopened screen
        // used the server's answer.
        pedirAoServidor("condicao" to "postar", "id_visitante" to "2", "comentario" to "Post 11")
        val inicio = AppDeTeste.comAgora("16/09/2019 11:00") {
            val tela = AppDeTeste.abrirMenu(principal, "InicioFragment") as InicioFragment
            AppDeTeste.esperar(8000) { tela.view != null && textos(tela).firstOrNull() == "Post 11" } // the server's answer, not the stored one
            tela
        }
        val raiz = inicio.requireView()

        val destaques = raiz.findViewById<ViewPager>(R.id.viewPagerdestaques)
        assertEquals(4, destaques.adapter!!.count) // two highlights and the copies that close the loop
        val titulos = (0 until destaques.childCount).map { destaques.getChildAt(it).findViewById<TextView>(R.id.tvtitulodestaque).text.toString() }
        assertEquals(setOf("See the schedule", "Meet the exhibitors"), titulos.toSet())
        // the one other attendee with a photo is suggested
        assertNotNull(raiz.findViewById<ImageView>(R.id.ivFoto1).drawable)
        val agora = raiz.findViewById<ViewPager>(R.id.viewPagerAA)
        assertEquals(listOf("Panel: the wheat market"),
            (0 until agora.childCount).map { agora.getChildAt(it).findViewById<TextView>(R.id.tvTituloAA).text.toString() })

        assertEquals((11 downTo 2).map { "Post $it" }, textos(inicio))
        // a like before the next page must not keep the page's posts from being drawn
        post(inicio, 0).btCurtir.performClick()
        // The next page is asked for only after the like's task is cleared.
        AppDeTeste.esperar(3000) { inicio.getTarefaCurtirPost() == null }
        // scrolled to the bottom: the device's next frame tells the scroll listener, Robolectric draws no frames
        val rolagem = raiz.findViewById<NestedScrollView>(R.id.scrollViewInicio)
        rolagem.scrollTo(0, rolagem.getChildAt(0).bottom - rolagem.height)
        // dispatchOnScrollChanged is not public, so it is called by reflection.
        ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged").apply { isAccessible = true }.invoke(rolagem.viewTreeObserver)
        AppDeTeste.esperar(6000) { timeline(inicio).adapter!!.itemCount == 13 }
        AppDeTeste.esperar(500)
        assertEquals((11 downTo 1).map { "Post $it" } + listOf("Estande A10 com degustação de pães.",
            "Bem-vindos ao Abitrigo 2019! Quem vai ao painel de mercado?"), textos(inicio))
    }

    @Test
    fun arrastarApagaSoOProprioPostEOVoltaSeOServidorFalha() {
        // Posted as visitor "1", the logged-in user, so it is the only post that can be swiped
        // away.
        pedirAoServidor("condicao" to "postar", "id_visitante" to "1", "comentario" to "Post repetido")
        AppDeTeste.logar()
        val inicio = abrirInicio()
        val lista = timeline(inicio)
        assertEquals(listOf("Post repetido", "Estande A10 com degustação de pães.",
            "Bem-vindos ao Abitrigo 2019! Quem vai ao painel de mercado?"), textos(inicio))

        arrastarParaEsquerda(lista, 1) // Bruno's post: not Ana's to delete
        assertEquals(3, lista.adapter!!.itemCount)

        arrastarParaEsquerda(lista, 0)
        assertEquals(2, lista.adapter!!.itemCount)
        AppDeTeste.esperar(6000) { textosNoServidor().size == 2 } // once the "post removed" bar with its undo goes
        assertEquals(listOf("Estande A10 com degustação de pães.", "Bem-vindos ao Abitrigo 2019! Quem vai ao painel de mercado?"),
            textosNoServidor())

        System.setProperty("servidor", "http://127.0.0.1:1") // the server can't be reached
        arrastarParaEsquerda(lista, 1)
        // The row leaves at once, before the server is asked.
        assertEquals(1, lista.adapter!!.itemCount)
        // The deletion fails, so the post comes back and the list has two rows again.
        AppDeTeste.esperar(6000) { lista.adapter!!.itemCount == 2 }
        assertEquals(listOf("Estande A10 com degustação de pães.", "Bem-vindos ao Abitrigo 2019! Quem vai ao painel de mercado?"),
            textos(inicio))
    }

    @Test
    fun destaqueAbreATelaQueNomeiaEOPlayerComOVideo() {
        AppDeTeste.logar()
        val inicio = abrirInicio()
        val principal = inicio.activity as AtividadePrincipal
        // The page is looked up on each call and chosen by title, because the pager also holds
        // copies that close the loop.
        fun pagina() = AppDeTeste.telaAtual(principal)!!.requireView().findViewById<ViewPager>(R.id.viewPagerdestaques).let { destaques ->
            (0 until destaques.childCount).map { destaques.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.tvtitulodestaque).text == "Meet the exhibitors" }
        }

        pagina().findViewById<ImageView>(R.id.ivimgdestaque).performClick()
        AppDeTeste.esperar(3000) { AppDeTeste.telaAtual(principal) is ExpositoresFragment }
        assertTrue(AppDeTeste.telaAtual(principal) is ExpositoresFragment)
        assertEquals(principal.getString(R.string.Expositores), principal.supportActionBar!!.title) // the screen sets its own
        principal.onBackPressed()
        AppDeTeste.esperar(3000) { AppDeTeste.telaAtual(principal) is InicioFragment }
        assertTrue(AppDeTeste.telaAtual(principal) is InicioFragment)

        val video = pagina().findViewById<ImageButton>(R.id.btThumb)
        assertEquals(View.VISIBLE, video.visibility)
        video.performClick()
        AppDeTeste.esperar(3000) { AppDeTeste.telaAtual(principal) is PlayerVideoFragment }
        val player = AppDeTeste.telaAtual(principal)!!
        assertTrue(player is PlayerVideoFragment)
        // The video's URL is passed under the "urlAnuncio" key.
        assertEquals(servidor.endereco + "/estaticos/video.mp4", player.requireArguments().getString("urlAnuncio"))
    }
}
