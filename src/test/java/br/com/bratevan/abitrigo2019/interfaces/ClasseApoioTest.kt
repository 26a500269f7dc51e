package br.com.bratevan.abitrigo2019.interfaces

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
        assertEquals(listOf("7", "3"), usuarios[0].listaInteresses.map { it.id })
        assertEquals(listOf("1"), usuarios[2].listaInteresses.map { it.id })
        assertTrue(usuarios.all { !it.corLabel.isNullOrEmpty() })
    }

    @Test
    fun usuarioComInteressesInvalidosEncerraALista() {
        val json = """[{"id":"1","nome":"Ana","interesses":["1"]},{"id":"2","nome":"Bia"},{"id":"3","nome":"Caio","interesses":[]}]"""
        val usuarios = ClasseApoio(RuntimeEnvironment.getApplication()).listarUsuarios(json, true)
        assertEquals(listOf("Ana"), usuarios.map { it.nome })
    }
}
