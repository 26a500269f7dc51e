/*
 * Drives ConexaoServidor's two POST helpers against the local server that ServidorDeTeste starts.
 * The rule sets the servidor system property, so the URLs written here reach that local server.
 * The tests cover a login sent as form fields, a multipart sign-up with a photo that the next
 * login returns, the refusal of a repeated e-mail, and the reply string when no server answers.
 */
package br.com.bratevan.abitrigo2019.model

import br.com.bratevan.abitrigo2019.ServidorDeTeste
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL

/** The app's ConexaoServidor against the stand-in server, through the "servidor" setting. */
@RunWith(RobolectricTestRunner::class)
class ConexaoServidorTest {

    /**
     * Each test gets a newly started server with fresh state, so a sign-up made in one test is not
     * seen by another.
     */
    @get:Rule
    val servidor = ServidorDeTeste()

    private val url = "https://www.eventos-app.example/app/config/visitantes2018v2.php"

    /**
     * Sends the visitors table's login condition as form parameters; the LinkedHashMap keeps the
     * fields in the order written.
     */
    private fun login(email: String, senha: String) = ConexaoServidor.executaHttpPostParametros(url,
        linkedMapOf<String, Any>("tabela" to "abitrigo2019_visitantes", "condicao" to "buscaCadastroLogin",
            "emaillogin" to email, "senha" to senha), RuntimeEnvironment.getApplication())

    @Test
    fun loginExistenteEInexistente() {
        assertEquals("Ana Pereira", JSONArray(login("ana@exemplo.com", "1234")).getJSONObject(0).getString("nome"))
        // A wrong password and an unknown e-mail both answer an empty string, not an empty JSON
        // array.
        assertEquals("", login("ana@exemplo.com", "errada"))
        assertEquals("", login("ninguem@exemplo.com", "1234"))
    }

    @Test
    fun cadastroMultipartComFotoVoltaNoLogin() {
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
        val campos = linkedMapOf<String, Any>("tabela" to "abitrigo2019_visitantes", "pastaapp" to "abitrigo2019",
            "condicao" to "insereCadastro", "tipologin" to "", "emaillogin" to "joao@exemplo.com", "senha" to "segredo",
            "empresaAndroid" to "Padaria São João", "cargoAndroid" to "Dono", "nomeAndroid" to "João",
            "telefoneAndroid" to "", "site" to "", "cidadeAndroid" to "Campinas", "paisAndroid" to "Brasil",
            "infosadicionaisAndroid" to "", "idFB" to "", "strInteressesAndroid" to "1|3")
        // A multipart upload of the map's fields plus the image bytes; the reply is the created
        // user as a JSON array.
        val criado = ConexaoServidor.executaHttpPostParametrosImagemStrings("https://www.appservidor.example/app/config/visitantes2018v2.php",
            campos, jpeg, RuntimeEnvironment.getApplication())
        assertEquals("João", JSONArray(criado).getJSONObject(0).getString("nome"))

        val usuario = JSONArray(login("joao@exemplo.com", "segredo")).getJSONObject(0)
        assertEquals("Padaria São João", usuario.getString("empresa"))
        // The pipe-separated "1|3" sent at sign-up comes back as a JSON array of strings.
        assertEquals("[\"1\",\"3\"]", usuario.getJSONArray("interesses").toString())
        val foto = usuario.getString("foto")
        // The stored photo URL points at the local server, so the image can be downloaded and
        // compared byte for byte with what was sent.
        assertTrue(foto, foto.startsWith(servidor.endereco))
        assertTrue(URL(foto).readBytes().contentEquals(jpeg))

        // the same e-mail is refused the second time
        assertEquals("usuario ja existe", ConexaoServidor.executaHttpPostParametrosImagemStrings(
            "https://www.appservidor.example/app/config/visitantes2018v2.php", campos, null, RuntimeEnvironment.getApplication()))
    }

    @Test
    fun servidorInalcancavelDaErro() {
        // Overrides the address the rule set; the rule's after() clears the property when the test
        // ends.
        System.setProperty("servidor", "http://127.0.0.1:9")
        // A failed connection yields the string "erro" rather than an exception.
        assertEquals("erro", login("ana@exemplo.com", "1234"))
    }
}
