/*
 * Robolectric tests of where the splash screen leads. destinoDoSplash builds the splash, advances
 * the main looper by three seconds so that its delayed step runs, and reads the class of the
 * activity it started. guardarUsuario stores id "1" and the logged flag in the "UsuarioInfo"
 * preferences, and adds a matching user row to the local database.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.model.DBAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The splash leads to the login, or to the main screen when a user is stored and logged in. */
@RunWith(RobolectricTestRunner::class)
class AtividadeSplashTest {

    private fun destinoDoSplash(): String {
        val splash = Robolectric.buildActivity(AtividadeSplash::class.java).setup().get()
        // If the splash started nothing within these 3 s, nextStartedActivity is null and the next
        // line throws.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    private fun guardarUsuario(logado: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        // The id and flag are written with commit so they are on disk before the splash reads
        // them.
        app.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE).edit()
            .putString("idLogin", "1").putBoolean("logado", logado).commit()
        val u = Usuario()
        // Fills every string field of the user, with empty strings where no value matters here.
        u.id = "1"; u.nome = "Ana"; u.emaillogin = "ana@exemplo.com"; u.senha = "0"; u.foto = ""; u.tipologin = ""
        u.empresa = ""; u.cargo = ""; u.site = ""; u.telefone = ""; u.cidade = ""; u.pais = ""; u.infosadicionais = ""
        DBAdapter(app).inserirUsuario(u)
    }

    @Test
    fun semUsuarioVaiParaOLogin() {
        assertEquals(AtividadeLoginInicial::class.java.name, destinoDoSplash())
    }

    @Test
    fun usuarioGuardadoELogadoVaiParaAPrincipal() {
        guardarUsuario(logado = true)
        assertEquals(AtividadePrincipal::class.java.name, destinoDoSplash())
    }

    @Test
    fun usuarioGuardadoMasDeslogadoVaiParaOLogin() {
        // A stored user is not enough to reach the main screen; the logged flag must also be true.
        guardarUsuario(logado = false)
        assertEquals(AtividadeLoginInicial::class.java.name, destinoDoSplash())
    }
}
