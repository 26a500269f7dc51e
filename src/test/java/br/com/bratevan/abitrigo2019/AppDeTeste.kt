package br.com.bratevan.abitrigo2019

import android.content.Context
import android.os.Looper
import android.widget.ListView
import androidx.fragment.app.Fragment
import br.com.bratevan.abitrigo2019.bean.MenuApp
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.ui.AtividadePrincipal
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** How the tests drive the app as a user does: log in, open the main screen, tap a drawer row. */
object AppDeTeste {

    /**
     * Runs the main thread (and lets the app's background tasks answer) for [ms], or until [pronto];
     * a wait for [pronto] allows three times [ms], for slower machines.
     */
    fun esperar(ms: Long = 4000, pronto: (() -> Boolean)? = null): Boolean {
        // With ms = 4000, a plain wait lasts 4 s and a wait for pronto lasts up to 12 s.
        val fim = System.currentTimeMillis() + if (pronto == null) ms else 3 * ms
        while (System.currentTimeMillis() < fim) {
            // Each pass moves the main looper's clock on 100 ms and runs what is due, then sleeps
            // so background threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (pronto?.invoke() == true) return true
            Thread.sleep(30)
        }
        // One last check after the time runs out; without pronto the answer is always false.
        return pronto?.invoke() ?: false
    }

    /**
     * [esperar] on screens that draw a PDF's first page (exhibitor documents): Pdfium's native
     * library can't load on the host, so that onPostExecute throws UnsatisfiedLinkError; the rest
     * of the main thread's work goes on.
     */
    fun esperarSemPdfium(ms: Long = 4000, pronto: (() -> Boolean)? = null): Boolean {
        val fim = System.currentTimeMillis() + ms
        // Each swallowed error restarts esperar with what is left of ms, never less than zero.
        while (true) try { return esperar(maxOf(0, fim - System.currentTimeMillis()), pronto) } catch (e: UnsatisfiedLinkError) {}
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
        // providers is null when the manifest declares none.
        for (p in info.providers ?: emptyArray()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(p.name) as Class<android.content.ContentProvider>).create(p)
        }
    }

    /**
     * The app's static state as a new process has it: Robolectric keeps the JVM's statics from test to test
     * (MeuSingleton's flags, e.g. idPost1 left by a post's comments, would send the next home screen on a refresh
     * before it has a list; FileProvider would keep the former test's data folder).
     */
    fun processoNovo() {
        // A new instance made through the private constructor replaces the one earlier tests left
        // behind.
        MeuSingleton.instance = MeuSingleton::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        // receivers that earlier tests' screens registered
        androidx.localbroadcastmanager.content.LocalBroadcastManager::class.java.getDeclaredField("mInstance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** AtividadePrincipal once its drawer menu came from the server. */
    fun abrirPrincipal(): AtividadePrincipal {
        // Static state is reset before the activity is built, so its setup sees a new process.
        processoNovo()
        val principal = Robolectric.buildActivity(AtividadePrincipal::class.java).setup().get()
        // Waits up to 24 s (3 × 8000 ms) for the drawer rows and a first screen, and returns even
        // if they never come.
        esperar(8000) { (principal.mDrawerList?.adapter?.count ?: 0) > 0 && telaAtual(principal) != null }
        return principal
    }

    /** Taps the drawer row whose screen is [nomeFragmentAd] (the [n]-th such row) and returns the screen. */
    fun abrirMenu(principal: AtividadePrincipal, nomeFragmentAd: String, n: Int = 0): Fragment {
        val lista: ListView = principal.mDrawerList!!
        // Indexing with [n] throws IndexOutOfBoundsException when fewer than n + 1 rows open that
        // screen.
        val posicao = (0 until lista.adapter.count).filter {
            (lista.adapter.getItem(it) as MenuApp).nomeFragmentAd == nomeFragmentAd }[n]
        // getView builds the row view that the click handler receives.
        lista.performItemClick(lista.adapter.getView(posicao, null, lista), posicao, posicao.toLong())
        esperar(3000) { telaAtual(principal)?.javaClass?.simpleName == nomeFragmentAd }
        // Another 2 s lets the new screen finish its own loading.
        esperar(2000)
        // The !! throws if frame_container holds no fragment.
        return telaAtual(principal)!!
    }

    /**
     * Runs [bloco] with "now" at [agora] ("dd/MM/yyyy HH:mm", default time zone) as the app reads it:
     * java.util.Calendar.getInstance(TimeZone) on the main thread (the test's), which Robolectric's
     * clock doesn't reach. The event's dates are in 2019 and the app fixes that year.
     */
    fun <T> comAgora(agora: String, bloco: () -> T): T {
        // Parsed in the default time zone, the same zone the app's calendars use.
        val instante = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm").parse(agora)!!.time
        // CALLS_REAL_METHODS keeps every other Calendar static real. The static mock holds only on
        // this thread, and use closes it on return.
        org.mockito.Mockito.mockStatic(java.util.Calendar::class.java, org.mockito.Mockito.CALLS_REAL_METHODS).use { relogio ->
            relogio.`when`<java.util.Calendar> { java.util.Calendar.getInstance(org.mockito.ArgumentMatchers.any(java.util.TimeZone::class.java)) }
                .thenAnswer { java.util.GregorianCalendar(it.getArgument<java.util.TimeZone>(0)).apply { timeInMillis = instante } }
            return bloco()
        }
    }

    /**
     * Null until a screen has been put in the container.
     */
    fun telaAtual(principal: AtividadePrincipal): Fragment? =
        principal.supportFragmentManager.findFragmentById(R.id.frame_container)
}
