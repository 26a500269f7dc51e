/*
 * Drives the post details screens under Robolectric against the ServidorDeTeste rule. Each test
 * logs in, opens the home screen and moves between screens by clicking views. It then waits for
 * the fragment on top to change. The helpers abrir and comentar pair every click with two waits,
 * one for the expected fragment and then a fixed pause for the server's reply, so the assertions
 * read refreshed views. Comment texts and liker names are read back from the RecyclerView's view
 * holders by adapter position.
 */
package br.com.bratevan.abitrigo2019.ui

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Commenting on a post, a post's comments and likers, and liking and unliking a post and a comment, from the
 * seeded timeline: Bruno's post without comments or likes on top, then Ana's, liked by Bruno, with Bruno's comment
 * "Eu vou! Até lá." that Ana liked.
 */
@RunWith(RobolectricTestRunner::class)
class DetalhesTimelineFragmentTest {

    /**
     * JUnit applies the rule around each test method, and the screens' requests in that test go to
     * this server.
     */
    @get:Rule
    val servidor = ServidorDeTeste()

    /**
     * The screen on top is captured before the click so the wait ends only on a different instance
     * of the wanted class. Comparing by identity matters when the new screen has the same class as
     * the old one, as when a comment's likers open from the comments screen (both are
     * DetalhesTimelineFragment).
     */
    private fun abrir(clicar: View, principal: AtividadePrincipal, tela: Class<out Fragment>): Fragment {
        val antes = AppDeTeste.telaAtual(principal)
        clicar.performClick()
        AppDeTeste.esperar(4000) { AppDeTeste.telaAtual(principal).let { it !== antes && tela.isInstance(it) } }
        AppDeTeste.esperar(1500) // the list from the server
        return AppDeTeste.telaAtual(principal)!!
    }

    private fun lista(tela: Fragment): RecyclerView = tela.requireView().findViewById(R.id.meuRecyclerView)

    /**
     * Every row is cast to the comment holder, so this works only on a screen listing comments.
     * findViewHolderForAdapterPosition gives null for rows that are not laid out, so all comments
     * must fit on screen.
     */
    private fun comentarios(tela: Fragment): List<String> = lista(tela).let { rv ->
        (0 until rv.adapter!!.itemCount).map { (rv.findViewHolderForAdapterPosition(it) as DetalhesTimelineFragment.ViewHolderCMT).tvComentario.text.toString() }
    }

    /**
     * Same walk as comentarios, but over the likers list, whose rows use the other holder type.
     */
    private fun nomes(tela: Fragment): List<String> = lista(tela).let { rv ->
        (0 until rv.adapter!!.itemCount).map { (rv.findViewHolderForAdapterPosition(it) as DetalhesTimelineFragment.ViewHolder).tvNomeUsuario.text.toString() }
    }

    /**
     * Types into the writing screen, fires the toolbar's send item through the activity shadow,
     * then waits until volta is on top by identity. The caller must pass the exact fragment
     * instance it expects to return to.
     */
    private fun comentar(principal: AtividadePrincipal, escrever: Fragment, texto: String, volta: Fragment) {
        escrever.requireView().findViewById<EditText>(R.id.texto).setText(texto)
        shadowOf(principal).clickMenuItem(R.id.menu_enviar)
        AppDeTeste.esperar(5000) { AppDeTeste.telaAtual(principal) === volta }
        AppDeTeste.esperar(1500) // back: the screen asks the server again
    }

    @Test
    fun comentarEVerOsComentariosEQuemCurtiu() {
        AppDeTeste.logar()
        val inicio = abrirInicio()
        val principal = inicio.activity as AtividadePrincipal

        // a post without comments: its button opens the writing screen at once
        val escrever = abrir(post(inicio, 0).btComentarios, principal, TimelineEscreverFragment::class.java)
        // Writing a comment offers no photo: the button is GONE, not merely invisible.
        assertEquals(View.GONE, escrever.requireView().findViewById<View>(R.id.btFoto).visibility)
        comentar(principal, escrever, "Passo aí à tarde", inicio)
        // One comment gives the singular label; further down, two give the plural "2 comentários".
        assertEquals("1 comentário", post(inicio, 0).btComentarios.text.toString())
        // The new comment is previewed under the post in its first preview slot.
        assertEquals("Passo aí à tarde", post(inicio, 0).cmt0.findViewById<TextView>(R.id.tvCMT1).text.toString())

        // The second post already has a comment, so its button opens the comments list instead of
        // the writing screen.
        val comentariosDoPost = abrir(post(inicio, 1).btComentarios, principal, DetalhesTimelineFragment::class.java)
        assertEquals(listOf("Eu vou! Até lá."), comentarios(comentariosDoPost))
        val escrever2 = abrir(comentariosDoPost.requireView().findViewById(R.id.layoutBtComentarTimeline), principal,
            TimelineEscreverFragment::class.java)
        // Back on the same comments screen, which reloads and lists the new comment after the
        // seeded one.
        comentar(principal, escrever2, "Obrigada, Bruno!", comentariosDoPost)
        assertEquals(listOf("Eu vou! Até lá.", "Obrigada, Bruno!"), comentarios(comentariosDoPost))

        // The seeded comment's like count opens the list of who liked it, in
        // DetalhesTimelineFragment with the likers' row layout.
        val doComentario = (lista(comentariosDoPost).findViewHolderForAdapterPosition(0) as DetalhesTimelineFragment.ViewHolderCMT)
        assertEquals(listOf("Ana Pereira"), nomes(abrir(doComentario.btNumCurtidas, principal, DetalhesTimelineFragment::class.java)))

        // Two pops remove the likers screen and then the comments screen. The home screen is left
        // on top and asks the server again, so the second post's count includes the new comment.
        principal.supportFragmentManager.popBackStack()
        principal.supportFragmentManager.popBackStack()
        AppDeTeste.esperar(3000) { AppDeTeste.telaAtual(principal) === inicio }
        AppDeTeste.esperar(1500)
        assertEquals("2 comentários", post(inicio, 1).btComentarios.text.toString())
        assertEquals(listOf("Bruno Santos"), nomes(abrir(post(inicio, 1).btNumCurtidas, principal, DetalhesTimelineFragment::class.java)))
    }

    @Test
    fun curtirEDescurtirUmPostEUmComentario() {
        // Logged in as the author of the top post, which starts with no likes.
        AppDeTeste.logar("2", "Bruno Santos", "bruno@exemplo.com")
        val inicio = abrirInicio()
        val principal = inicio.activity as AtividadePrincipal

        /** Taps the heart and waits for the server's count. */
        fun tocarNoCoracao(coracao: () -> ImageButton, curtidas: () -> Button) {
            // Views come through lambdas so each read finds the holder at that position now, not
            // one captured before the adapter updated.
            val antes = curtidas().text.toString()
            coracao().performClick()
            // The wait ends on any change of the label text. The assertions that follow check the
            // actual number.
            AppDeTeste.esperar(3000) { curtidas().text.toString() != antes }
        }
        // Zero also uses the singular form, "0 curtida".
        assertEquals("0 curtida", post(inicio, 0).btNumCurtidas.text.toString())
        tocarNoCoracao({ post(inicio, 0).btCurtir }, { post(inicio, 0).btNumCurtidas })
        assertEquals("1 curtida", post(inicio, 0).btNumCurtidas.text.toString())
        assertTrue(post(inicio, 0).btCurtir.isSelected)
        // A second tap on a selected heart unlikes: the count goes back and the selected state
        // clears.
        tocarNoCoracao({ post(inicio, 0).btCurtir }, { post(inicio, 0).btNumCurtidas })
        assertEquals("0 curtida", post(inicio, 0).btNumCurtidas.text.toString())
        assertFalse(post(inicio, 0).btCurtir.isSelected)

        val comentariosDoPost = abrir(post(inicio, 1).btComentarios, principal, DetalhesTimelineFragment::class.java)
        val comentario = { lista(comentariosDoPost).findViewHolderForAdapterPosition(0) as DetalhesTimelineFragment.ViewHolderCMT }
        // The seeded comment starts with one like from another user, so this user's heart is
        // unselected. Liking makes it "2 curtidas" and unliking returns it to one.
        assertEquals("1 curtida", comentario().btNumCurtidas.text.toString())
        assertFalse(comentario().btCurtir.isSelected)
        tocarNoCoracao({ comentario().btCurtir }, { comentario().btNumCurtidas })
        assertEquals("2 curtidas", comentario().btNumCurtidas.text.toString())
        assertTrue(comentario().btCurtir.isSelected)
        tocarNoCoracao({ comentario().btCurtir }, { comentario().btNumCurtidas })
        assertEquals("1 curtida", comentario().btNumCurtidas.text.toString())
        assertFalse(comentario().btCurtir.isSelected)
    }
}
