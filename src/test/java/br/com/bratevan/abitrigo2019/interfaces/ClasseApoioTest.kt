/*
 * Checks ClasseApoio on Robolectric's application. It covers two things: listarUsuarios turning a
 * server JSON array into users sorted by name with only known interests, and
 * montarArrayRandomVisitantes ranking stored visitors by the interests they share with the
 * logged-in user.
 */
package br.com.bratevan.abitrigo2019.interfaces

import android.content.Context
import br.com.bratevan.abitrigo2019.bean.Interesses
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.model.DBAdapter
import com.fasterxml.jackson.databind.ObjectMapper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClasseApoioTest {

    @Test
    fun usuariosDoServidorEmOrdemAlfabeticaComInteressesConhecidos() {
        val json = """[
            {"id":"2","nome":"Élio","interesses":["1","9"]},
            {"id":"1","nome":"bruno","interesses":[]},
            {"id":"3","nome":"Ana","interesses":["7","3"]}]"""
        val usuarios = ClasseApoio(RuntimeEnvironment.getApplication()).listarUsuarios(json, true)
        // accents and case are ignored when sorting
        assertEquals(listOf("Ana", "bruno", "Élio"), usuarios.map { it.nome })
        // The first user's interests keep the server's order, 7 then 3, unsorted; the last keeps 1
        // and loses 9, an id the app doesn't know.
        assertEquals(listOf("7", "3"), usuarios[0].listaInteresses.map { it.id })
        assertEquals(listOf("1"), usuarios[2].listaInteresses.map { it.id })
        // Every user gets a non-empty label colour, though the JSON carries none.
        assertTrue(usuarios.all { !it.corLabel.isNullOrEmpty() })
    }

    @Test
    fun usuarioComInteressesInvalidosEncerraALista() {
        // The second user has no interesses key at all, unlike the third's empty array.
        val json = """[{"id":"1","nome":"Ana","interesses":["1"]},{"id":"2","nome":"Bia"},{"id":"3","nome":"Caio","interesses":[]}]"""
        val usuarios = ClasseApoio(RuntimeEnvironment.getApplication()).listarUsuarios(json, true)
        // Parsing stops at the first user without an interesses key, so only the user before it is
        // returned; the one after it, with an empty array, is lost too.
        assertEquals(listOf("Ana"), usuarios.map { it.nome })
    }

    /** Suggestions go by the most interests shared: five in common comes before none. */
    @Test
    fun sugestaoComCincoInteressesEmComumVemAntesDeNenhum() {
        val context = RuntimeEnvironment.getApplication()
        // The logged-in id is 1, whose stored interests are what the visitors are compared
        // against.
        context.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE).edit().putString("idLogin", "1").commit()
        fun usuario(id: String, vararg interesses: String) = Usuario().apply {
            this.id = id; nome = "U$id"; emaillogin = ""; senha = ""; foto = ""; tipologin = ""; empresa = ""; cargo = ""
            site = ""; telefone = ""; cidade = ""; pais = ""; infosadicionais = ""
            listaInteresses = interesses.mapTo(ArrayList()) { Interesses(it, "") }
        }
        val cinco = arrayOf("1", "2", "3", "4", "5")
        // User 1, the logged-in one, is stored with all five interests.
        DBAdapter(context).inserirUsuario(usuario("1", *cinco))
        // Visitors 2 (no interests) and 3 (all five) are stored as the Usuarios JSON; the empty
        // first element makes it a new entry.
        DBAdapter(context).manipularJson(arrayOf("", ObjectMapper().writeValueAsString(listOf(usuario("2"), usuario("3", *cinco))), "Usuarios"))
        // Asking for one suggestion returns visitor 3, with five shared interests, ahead of
        // visitor 2, with none.
        assertEquals(listOf("3"), ClasseApoio(context).montarArrayRandomVisitantes(1, false).map { it.id })
    }
}
