/*
 * Exercises DBAdapter on Robolectric's application database. The logged-in user is chosen by
 * writing idLogin into the UsuarioInfo preferences before the adapter is used. Notes, favourites
 * and likes are kept per that id, so switching ids mid-test shows that one user never sees
 * another's rows. The tests cover saving and finding a user, the order, editing and deleting of
 * notes, marks that toggle on each click, and JSON cached once per tag.
 */
package br.com.bratevan.abitrigo2019.model

import android.content.Context
import org.robolectric.RuntimeEnvironment
import br.com.bratevan.abitrigo2019.bean.Interesses
import br.com.bratevan.abitrigo2019.bean.Usuario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DBAdapter's rules on DBHelper's real schema. */
@RunWith(RobolectricTestRunner::class)
class DBAdapterTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun logadoComo(id: String): DBAdapter {
        // Uses commit rather than apply, so the id is already written when the adapter reads it.
        context.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE).edit().putString("idLogin", id).commit()
        return DBAdapter(context)
    }

    @Test
    fun usuarioGuardadoEAchadoPeloSeuIdENaoPorOutro() {
        val u = Usuario()
        u.id = "7"; u.nome = "Ana"; u.emaillogin = "ana@exemplo.com"; u.senha = "0"; u.foto = ""
        u.tipologin = ""; u.empresa = "Moinho"; u.cargo = "Gerente"; u.site = ""; u.telefone = ""
        u.cidade = "Campinas"; u.pais = "Brasil"; u.infosadicionais = ""
        // 99 is an interest id the app doesn't know, so it is not expected back.
        u.listaInteresses = arrayListOf(Interesses("2", "x"), Interesses("5", "y"), Interesses("99", "z"))
        logadoComo("7").inserirUsuario(u)

        // A new adapter is used, so the user is read back from the database.
        val achado = DBAdapter(context).buscarUsuario("7")!!
        assertEquals("Ana", achado.nome)
        assertEquals("Campinas", achado.cidade)
        // only interest ids the app knows come back
        assertEquals(listOf("2", "5"), achado.listaInteresses.map { it.id })
        // An id with no row gives null, not an empty user.
        assertNull(DBAdapter(context).buscarUsuario("8"))
    }

    @Test
    fun notasDoUsuarioMaisNovaPrimeiroEditadasEApagadas() {
        val db = logadoComo("1")
        db.inserirNota("primeira", "16/09/2019", "10:00:00", "3-Abertura", "Programação")
        db.inserirNota("segunda", "17/09/2019", "09:00:00", "", "Outras anotações")
        // This note belongs to user 2, so user 1's list must never include it.
        logadoComo("2").inserirNota("de outro", "18/09/2019", "09:00:00", "", "Outras anotações")

        val notas = logadoComo("1").buscarTodasNotas()
        // Newest first: the 17/09 note comes before the 16/09 one.
        assertEquals(listOf("segunda", "primeira"), notas.map { it.texto })

        // Editing the older note (index 1) reports one row changed; its new date, 18/09 11:00,
        // puts it ahead of the 17/09 note.
        assertEquals(1, DBAdapter(context).atualizarNota("editada", notas[1].posicao!!, "18/09/2019", "11:00:00"))
        assertEquals(listOf("editada", "segunda"), DBAdapter(context).buscarTodasNotas().map { it.texto })

        // Deletes by the position of the 17/09 note, taken before the edit; the count comes back
        // as a Long.
        assertEquals(1L, DBAdapter(context).apagarNota(notas[0].posicao!!))
        assertEquals(listOf("editada"), DBAdapter(context).buscarTodasNotas().map { it.texto })
        // User 2's note is untouched by user 1's edit and delete.
        assertEquals(listOf("de outro"), logadoComo("2").buscarTodasNotas().map { it.texto })
    }

    @Test
    fun favoritosECurtidasAlternamPorUsuario() {
        val db = logadoComo("1")
        // Each click method toggles: the first click adds the mark and returns true.
        assertTrue(db.clicouAtividadeFavoritar("10"))
        assertTrue(DBAdapter(context).atividadeEhFavorita("10"))
        assertTrue(DBAdapter(context).clicouExpositorFavoritar("3"))
        assertTrue(DBAdapter(context).clicouVisitanteFavoritar("4"))
        assertTrue(DBAdapter(context).clicouAtividadeCurtida("10"))
        // Post and comment likes return nothing, so they are checked through the EstaCurtido
        // queries.
        DBAdapter(context).clicouPostCurtida("5")
        DBAdapter(context).clicouComentarioCurtida("6")

        // Marks are per user: user 2 sees none of user 1's.
        assertFalse(logadoComo("2").atividadeEhFavorita("10"))
        assertFalse(DBAdapter(context).postEstaCurtido("5"))

        val db1 = logadoComo("1")
        assertTrue(db1.expositorEhFavorito("3"))
        assertTrue(DBAdapter(context).visitanteEhFavorito("4"))
        assertTrue(DBAdapter(context).postEstaCurtido("5"))
        assertTrue(DBAdapter(context).comentarioEstaCurtido("6"))

        // a second click removes each one
        assertFalse(DBAdapter(context).clicouAtividadeFavoritar("10"))
        assertFalse(DBAdapter(context).atividadeEhFavorita("10"))
        assertFalse(DBAdapter(context).clicouAtividadeCurtida("10"))
        assertFalse(DBAdapter(context).atividadeEstaCurtida("10"))
        DBAdapter(context).clicouPostCurtida("5")
        assertFalse(DBAdapter(context).postEstaCurtido("5"))
        DBAdapter(context).clicouComentarioCurtida("6")
        assertFalse(DBAdapter(context).comentarioEstaCurtido("6"))
    }

    @Test
    fun jsonGuardadoUmaVezPorTagEAtualizado() {
        val db = logadoComo("1")
        // An empty first element stores a new entry under the MenuApp tag.
        db.manipularJson(arrayOf("", "[1]", "MenuApp"))
        // Element 0 is the entry's key and element 1 its JSON.
        val guardado = DBAdapter(context).buscarJson("MenuApp")
        assertEquals("[1]", guardado[1])
        // Passing the key back overwrites that entry instead of adding a second one.
        DBAdapter(context).manipularJson(arrayOf(guardado[0], "[2]", "MenuApp"))
        val atualizado = DBAdapter(context).buscarJson("MenuApp")
        assertEquals(guardado[0], atualizado[0])
        assertEquals("[2]", atualizado[1])
        // A tag never stored gives an empty array, not null.
        assertEquals(0, DBAdapter(context).buscarJson("Banners").size)
    }
}
