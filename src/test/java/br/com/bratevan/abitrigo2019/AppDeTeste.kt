package br.com.bratevan.abitrigo2019

import android.content.Context
import android.os.Looper
import android.widget.ListView
import androidx.fragment.app.Fragment
import br.com.bratevan.abitrigo2019.bean.MenuApp
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.ui.AtividadePrincipal
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** How the tests drive the app as a user does: log in, open the main screen, tap a drawer row. */
object AppDeTeste {

    /** Runs the main thread (and lets the app's background tasks answer) until [pronto] or [ms]. */
    fun esperar(ms: Long = 4000, pronto: () -> Boolean = { false }): Boolean {
        val fim = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (pronto()) return true
            Thread.sleep(30)
        }
        return pronto()
    }

    /** The user as the login stores it (prefs idLogin/logado, a TabelaUsuario row). */
    fun logar(id: String = "1", nome: String = "Ana Pereira", email: String = "ana@exemplo.com") {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE).edit()
            .putString("idLogin", id).putBoolean("logado", true).commit()
        val u = Usuario()
        u.id = id; u.nome = nome; u.emaillogin = email; u.senha = "0"; u.foto = ""; u.tipologin = ""
        u.empresa = "Moinho Exemplo"; u.cargo = "Gerente"; u.site = ""; u.telefone = ""; u.cidade = "Campinas"
        u.pais = "Brasil"; u.infosadicionais = ""
        DBAdapter(app).inserirUsuario(u)
    }

    /** What a device does at the app's start and Robolectric doesn't: create the manifest's providers (Picasso's, Firebase's). */
    fun iniciarProvedores() {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PROVIDERS)
        for (p in info.providers ?: emptyArray()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(p.name) as Class<android.content.ContentProvider>).create(p)
        }
    }

    /** AtividadePrincipal once its drawer menu came from the server. */
    fun abrirPrincipal(): AtividadePrincipal {
        val principal = Robolectric.buildActivity(AtividadePrincipal::class.java).setup().get()
        esperar(8000) { (principal.mDrawerList?.adapter?.count ?: 0) > 0 && telaAtual(principal) != null }
        return principal
    }

    /** Taps the drawer row whose screen is [nomeFragmentAd] (the [n]-th such row) and returns the screen. */
    fun abrirMenu(principal: AtividadePrincipal, nomeFragmentAd: String, n: Int = 0): Fragment {
        val lista: ListView = principal.mDrawerList!!
        val posicao = (0 until lista.adapter.count).filter {
            (lista.adapter.getItem(it) as MenuApp).nomeFragmentAd == nomeFragmentAd }[n]
        lista.performItemClick(lista.adapter.getView(posicao, null, lista), posicao, posicao.toLong())
        esperar(3000) { telaAtual(principal)?.javaClass?.simpleName == nomeFragmentAd }
        esperar(2000)
        return telaAtual(principal)!!
    }

    fun telaAtual(principal: AtividadePrincipal): Fragment? =
        principal.supportFragmentManager.findFragmentById(R.id.frame_container)
}
