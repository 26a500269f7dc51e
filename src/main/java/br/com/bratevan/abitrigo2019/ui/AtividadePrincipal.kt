/*
 * Hosts the main screen: a scaling side drawer whose rows come from a server-supplied menu, a
 * frame_container where the selected screen is swapped in, and a drawer header showing the
 * logged-in user's name and photo. On resume it runs a fixed chain of background tasks (menu,
 * content, banners, user profile, then pushes). In each step TarefaManipularBd posts a request,
 * recebeuResultadosDoServidor stores the JSON in SQLite through DBAdapter or reuses the stored
 * copy, a Tarefa* task parses it off the main thread, and that task's onPostExecute starts the
 * next request. Parsed lists go to MeuSingleton for the fragments to read. SharedPreferences keep
 * the push counters and first-run flags between launches. Two receivers, registered in onResume
 * and removed in onPause, refresh the notification views and can restart the chain when the
 * connection returns.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Banners
import br.com.bratevan.abitrigo2019.bean.Conteudo
import br.com.bratevan.abitrigo2019.bean.Gcm
import br.com.bratevan.abitrigo2019.bean.MenuApp
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.AlertDialogSimples
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MenuAppListAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics
import com.onesignal.OneSignal
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Comparator
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale

import nl.psdcompany.duonavigationdrawer.views.DuoDrawerLayout
import nl.psdcompany.duonavigationdrawer.widgets.DuoDrawerToggle

import org.json.JSONArray

import ui.UsuarioMeuPerfil

/**
 * Atividade principal para manipular o menu e exibir as telas
 */
class AtividadePrincipal : AppCompatActivity() {
    private var mTitle: CharSequence? = null
    /**
     * Drawer state read by onPrepareOptionsMenu each time the options menu is rebuilt; while it is
     * true, every action item is hidden.
     */
    private var drawerOpen: Boolean = false
    /**
     * Drawer rows in display order, replaced by TarefaMenuApp after it sorts them. displayView and
     * atualizaMenuEmGCMFragment map ListView positions straight to entries of this list, so the
     * adapter must always be built from this same list.
     */
    private var listaMenuAppItens: ArrayList<MenuApp>? = null
    private var isReceiverRegistered: Boolean = false
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var objectMapper: ObjectMapper? = null
    /**
     * Row currently checked in the drawer. displayView, atualizaMenuEmGCMFragment and
     * TarefaMenuApp set it, and TarefaMenuApp applies it again after installing a new adapter.
     */
    private var indexSelecionadoMenu: Int = 0
    /**
     * Gate for networkStateReceiver: the receiver restarts loading only while this is true. It
     * clears the flag before restarting, so repeated connectivity broadcasts start the chain only
     * once.
     */
    private var falhouCarregamentoTotal: Boolean = false
    /**
     * Set when the connectivity receiver started the chain. While it is true, onResume skips its
     * own request; onPause clears it.
     */
    private var booleanBroadInternet: Boolean = false
    /**
     * Set once onResume has started the chain and not cleared anywhere in this class. After that,
     * the connectivity receiver no longer restarts loading.
     */
    private var booleanResume: Boolean = false
    private var passouReqTelaInicial: Boolean = false
    /**
     * One-shot retry flags. When the stored JSON for banners, menu or content contains "[]", that
     * request is sent once more and the flag flips, so a second such answer is parsed instead of
     * requested again.
     */
    private var bannerjson: Boolean = false
    private var menuappjson: Boolean = false
    private var conteudojson: Boolean = false
    private var activityStarted: Boolean = false
    var mDrawerList: ListView? = null
    var mDrawerToggle: DuoDrawerToggle? = null
    var toolbar: Toolbar? = null
    var mAdapter: MenuAppListAdapter? = null
    /**
     * SQLite access created in onCreate. TarefaMeuUsuario also uses it from a background thread.
     */
    private var datasource: DBAdapter? = null
    private var context: Context? = null
    private var mDrawerLayout: DuoDrawerLayout? = null
    private var leftDrawer: LinearLayout? = null
    private var delegateAtividadePrincipal: DelegateAtividadePrincipal? = null

    /**
     * Refreshes the notification views after a push. The drawer rows are redrawn through the
     * adapter, and the notification layout of the first visible InicioFragment is updated. When no
     * InicioFragment is visible, only the drawer changes.
     */
    private fun mostrarAvisosDeNotificacao() {
        if (mAdapter != null) {
            mAdapter!!.notifyDataSetChanged()
        }
        val supportFragmentManager = supportFragmentManager
        val fragmentList = supportFragmentManager.fragments
        for (fragment in fragmentList) {
            if (fragment is InicioFragment) {
                if (fragment.isVisible) {
                    fragment.atualizaLayoutNotificacao()
                    break
                }
            }
        }
    }

    /**
     * Checks the drawer row whose fragment name is GCMFragment, so the menu matches a
     * notifications screen opened outside displayView. The row is found by name, so reordering the
     * menu needs no change here. Before the menu loads the list is empty and nothing is checked.
     */
    fun atualizaMenuEmGCMFragment() {
        for (app in this.listaMenuAppItens!!) {
            if (app.nomeFragmentAd == "GCMFragment") {
                indexSelecionadoMenu = this.listaMenuAppItens!!.indexOf(app)
                mDrawerList!!.setItemChecked(indexSelecionadoMenu, true)
                break
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //evitar cópia dessa atividade
        if (this.activityStarted) {
            val intent = intent
            if (intent != null && intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0) {
                finish()
                return
            }
        }
        context = this@AtividadePrincipal
        // Unknown JSON properties are ignored. Without this, a server field with no matching bean
        // property would make readValue throw, and the Tarefa* parsers would stop with a partial
        // list.
        objectMapper = ObjectMapper()
        objectMapper!!.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
        FirebaseAnalytics.getInstance(context!!).setCurrentScreen(this@AtividadePrincipal,"Principal", null)
         this.activityStarted = true
         setContentView(R.layout.atividade_principal)
         toolbar = findViewById<Toolbar>(R.id.toolbar)
         toolbar!!.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
         //Mostrar a primeira tela do App
         if (savedInstanceState == null  && !PreferenceManager.getDefaultSharedPreferences(context!!).getBoolean("setTelaInicial", false)) {
             this.setarPrimeiraTelaDoApp()
         }
        datasource = DBAdapter(context!!)
        // Resetting these singleton values makes the following onResume take the full refresh
        // path. onResume then reloads the push counter from preferences.
        MeuSingleton.getInstance().appFoiParaBackground = false
        MeuSingleton.getInstance().contadorPushMsgs = 0
        mTitle = resources.getString(R.string.app_name2)
        mDrawerLayout = findViewById<DuoDrawerLayout>(R.id.drawer_layout)
        // Locked closed, so swipe gestures do not move the drawer. It is opened and closed from
        // code through openDrawer and closeDrawer.
        mDrawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        mDrawerList = findViewById<ListView>(R.id.list_slidermenu)
        leftDrawer = findViewById<LinearLayout>(R.id.left_drawer)
        listaMenuAppItens = ArrayList()
        mDrawerList!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                displayView(position)
            }
        }
        // Ties the toolbar navigation button to the drawer. Its onOptionsItemSelected flips the
        // drawer open or closed for the home item and always returns false. Opening and closing
        // swap the bar title and invalidate the options menu, so onPrepareOptionsMenu can hide or
        // show the items.
        mDrawerToggle = object : DuoDrawerToggle(this@AtividadePrincipal, mDrawerLayout, toolbar, R.string.app_name2, R.string.app_name2) {
            override fun onOptionsItemSelected(item: MenuItem?): Boolean {
                if (item != null && item.itemId == android.R.id.home) {
                    if (mDrawerLayout!!.isDrawerOpen) {
                        mDrawerLayout!!.closeDrawer()
                    } else {
                        mDrawerLayout!!.openDrawer()
                    }
                }
                return false
            }

            override fun onDrawerClosed(drawerView: View) {
                supportActionBar!!.title = mTitle
                invalidateOptionsMenu() // creates call to onPrepareOptionsMenu()
            }

            override fun onDrawerOpened(drawerView: View) {
                supportActionBar!!.title = context!!.resources.getString(R.string.app_name2)
                invalidateOptionsMenu() // creates call to onPrepareOptionsMenu()
            }
        }
        mDrawerToggle!!.syncState()
        // Content shrinks to 75% of its size while the drawer is open. The header sizing below
        // uses the same factor, so both values must change together.
        mDrawerLayout!!.setContentScaleOpen(0.75f)

        // Sizes the header band to fill the gap left above the scaled content. Example: on a 1920
        // px screen, (1920 - 0.75 * 1920) / 2 = 240 px. The header gets that height only when
        // pixelToDip of it is above 80; otherwise it keeps its layout height. The height is set in
        // pixels, not dip.
        val heightScreen = resources.displayMetrics.heightPixels
        val classeApoio = ClasseApoio(context!!)
        val calculoPorcentagem = heightScreen.toDouble()
        val calculoMinus = (calculoPorcentagem - (0.75 * calculoPorcentagem)) / 2
        val heightViewCalc = classeApoio.pixelToDip(calculoMinus.toFloat())
        if (heightViewCalc > 80)  {
            val relativelayoutNomeAno = findViewById<RelativeLayout>(R.id.layoutViewME)
            val aux = findViewById<RelativeLayout>(R.id.layoutViewME).layoutParams
            //width / height
            aux.width = findViewById<RelativeLayout>(R.id.layoutViewME).layoutParams.width
            aux.height = calculoMinus.toInt()
            relativelayoutNomeAno.layoutParams = aux
        }

        // Tapping the header opens UsuarioMeuEvento. setItemChecked(-1) leaves no drawer row
        // marked, and the bar title is emptied both here and in MeuSingleton.
        findViewById<RelativeLayout>(R.id.layoutViewME).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val fragment = UsuarioMeuEvento()

                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.frame_container, fragment, "usuariomeuevento")
                fragmentTransaction.commit()

                mDrawerList!!.setItemChecked(-1, true)
                title = ""
                MeuSingleton.getInstance().tituloBarra = ""
                mDrawerLayout!!.closeDrawer()
            }
        })
        // supportActionBar stays null until setSupportActionBar runs, so this call must come
        // before the title and home settings below.
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }
        supportActionBar!!.title = mTitle
        mDrawerLayout!!.setDrawerListener(mDrawerToggle!!)
        mDrawerLayout!!.setDrawerListener(mDrawerToggle!!)
        //Exibe no menu os dados do usuário logado
        val user = DBAdapter(context!!).buscarUsuario(ClasseApoio(context!!).idDeLogin())
        if (user != null) {
            setarInfosDeUsuario(user)
        }
        window.setBackgroundDrawable(null)
    }

    /**
     * Shows the user's name and photo in the drawer header. Any pending Picasso load into the
     * image view is cancelled first, so an older load cannot replace the new photo. The default
     * picture shows until the download ends; an empty foto keeps it. NO_CACHE skips Picasso's
     * memory cache, so a changed photo at the same address is fetched again. foto must not be
     * null.
     */
    fun setarInfosDeUsuario(user: Usuario) {
        findViewById<TextView>(R.id.tvNomeUsuarioMenu).text = user.nome
        Picasso.get().cancelRequest(findViewById<ShapedImageView>(R.id.ivFotoUsuarioMenu))
        val placeholderDrawable = VerificaDrawable().getDrawable(this@AtividadePrincipal, R.drawable.foto_padrao)
        findViewById<ShapedImageView>(R.id.ivFotoUsuarioMenu).setImageDrawable(placeholderDrawable)
        if (user.foto!!.isNotEmpty()) {
            Picasso.get()
                .load(user.foto)
                .memoryPolicy(MemoryPolicy.NO_CACHE )
                .placeholder(placeholderDrawable)
                .into(findViewById<ShapedImageView>(R.id.ivFotoUsuarioMenu))
        }
    }

    /**
     * Shows InicioFragment 500 ms later on the main thread. onCreate calls this only when there is
     * no saved state and setTelaInicial is false, and this run stores true.
     * commitAllowingStateLoss lets the transaction go through even if the state was saved during
     * the delay. The toolbar becomes visible only at that point.
     */
    private fun setarPrimeiraTelaDoApp(){
        val handler = Handler()
        handler.postDelayed(Runnable() {
            run() {
                val fragment = InicioFragment()
                val params = Bundle()
                params.putBoolean("MenuIconeAtivo", true)
                fragment.arguments = params

                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.frame_container, fragment )
                fragmentTransaction.commitAllowingStateLoss()
                val edit = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                edit.putBoolean("setTelaInicial", true)
                edit.apply()
                toolbar!!.visibility = View.VISIBLE
            }
        }, 500)
    }

    /**
     * Restarts the chain from the menu step only when all three hold: a network is active, loading
     * is marked as failed, and onResume has not started loading. Setting booleanBroadInternet
     * stops the next onResume from sending a second request.
     */
    private val networkStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            //traz informações sobre uma rede ativa em específico
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            //retorna informações detalhadas sobre a rede de dados ou wifi
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null && falhouCarregamentoTotal && ! booleanResume ) {
                    booleanBroadInternet = true
                    passouReqTelaInicial = false
                    falhouCarregamentoTotal = passouReqTelaInicial
                    manipularBdMenuApp()
            }
        }
    }

    /**
     * For each message broadcast, the in-memory counter is raised once. The stored
     * "contadorPushsNovos" was already raised by NotificationExtenderOneSignal when the push arrived.
     */
    private val gcmBroadcastReveiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ( intent.hasExtra(resources.getString(R.string.key_msg_gcm)) ) {
                val bundle = intent.extras!!
                val mensagem = bundle.getString(resources.getString(R.string.key_msg_gcm))

                //contadorPushMsgs + 1
                MeuSingleton.getInstance().contadorPushMsgs += 1

                // A message key present with a null value still raised the counter above, but
                // nothing is refreshed.
                if (mensagem != null) {
                    // If the frame holds GCMFragment, that screen reloads its own list. On any
                    // other screen, only the drawer rows and a visible home screen are redrawn.
                    val fragment = supportFragmentManager.findFragmentById(R.id.frame_container)
                    if (fragment is GCMFragment) (fragment as GCMFragment).atualizarFragment()
                    else mostrarAvisosDeNotificacao()
                }
            }
        }
    }

    // A resposta ao pedido de acesso ao calendario vai para a atividade da programacao que o fez
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only requestCode 80 with a non-empty result is forwarded. Android delivers empty arrays
        // when the permission request is interrupted. If programaPermissaoCalendario is null,
        // nothing happens.
        if (requestCode == 80 && grantResults.isNotEmpty())
            MeuSingleton.getInstance().programaPermissaoCalendario?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onPause() {
        // Both receivers are registered only through registerReceiver() in onResume, so these
        // calls must stay paired with it. The chained assignment below clears
        // passouReqTelaInicial, booleanBroadInternet and isReceiverRegistered; booleanResume keeps
        // its value.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gcmBroadcastReveiver)
        unregisterReceiver(networkStateReceiver)
        passouReqTelaInicial = false
        booleanBroadInternet = passouReqTelaInicial
        isReceiverRegistered = booleanBroadInternet
        super.onPause()
    }

    /**
     * Registers the local push receiver and the connectivity receiver. isReceiverRegistered
     * prevents a second registration until onPause has removed both.
     */
    private fun registerReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(gcmBroadcastReveiver, IntentFilter("registrationComplete"))
            val filter = IntentFilter()
            // CONNECTIVITY_CHANGE is a system broadcast, so it goes through the activity's own
            // registerReceiver and not through LocalBroadcastManager.
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
            registerReceiver(networkStateReceiver, filter)
            isReceiverRegistered = true
        }
    }

    override fun onResume() {
        super.onResume()
        registerReceiver();
        // When appFoiParaBackground is true, this resume skips the refresh. The else branch clears
        // the flag, so the next resume refreshes again.
        if ( !MeuSingleton.getInstance().appFoiParaBackground ) {
            //Verifica Massa De Notificações
            val contextApp = context!!
            val preferencias = getPreferencias(contextApp)
            // The in-memory counter restarts from the stored contadorPushsNovos on every
            // refreshing resume. Any count the receiver added is therefore replaced by the stored
            // total. parseInt throws if the stored string is not a number.
            MeuSingleton.getInstance().contadorPushMsgs = Integer.parseInt(preferencias.getString("contadorPushsNovos", "0")!!)
            val chegouPushDoOneSignal = preferencias.getBoolean("chegouPush", false)
            val contadorPushsNovos = (preferencias.getString("contadorPushsNovos", "0"))!!
            // When a push arrived and the stored count is positive, OneSignal's system
            // notifications are cleared. The notification views are refreshed, and chegouPush is
            // reset, only while the clicoubanner preference is false. Otherwise chegouPush stays
            // true.
            if ( chegouPushDoOneSignal ){
                if (Integer.parseInt(contadorPushsNovos) > 0) {
                    if(!preferencias.getBoolean(resources.getString(R.string.key_gcm_clicoubanner), false)) (mostrarAvisosDeNotificacao())
                    OneSignal.clearOneSignalNotifications()
                    if(!preferencias.getBoolean(resources.getString(R.string.key_gcm_clicoubanner), false)){
                        val edit = PreferenceManager.getDefaultSharedPreferences(contextApp).edit()
                        edit.putBoolean("chegouPush", false)
                        edit.apply()
                    }
                }
            }
            //Verifica Conexão com o servidor
            if (!booleanBroadInternet ) {
                this.manipularBdMenuApp()
                booleanResume = true
            }
        }else{
            MeuSingleton.getInstance().appFoiParaBackground = false
        }
    }

    /**
     * The last fragment added decides what happens. Players and image ads ignore back. Listed
     * screens consume back unless clicouBotaoVoltar() returns true. Nothing happens when no
     * fragment exists.
     */
    override fun onBackPressed() {
        // The drawer closes on every back press, even when the fragment then blocks the back
        // action.
        mDrawerLayout!!.closeDrawer()
        val supportFragmentManager = supportFragmentManager
        val fragmentList = supportFragmentManager.fragments
        // An invisible last fragment also makes back do nothing.
        val lastFragment = fragmentList.lastOrNull()
        if (lastFragment != null && lastFragment.isVisible) {
            if ( lastFragment is PlayerVideoFragment || lastFragment is AnuncioImagemFragment) {
                //Não faz nada
            } else if ( lastFragment is NotasEscreverFragment) {
                if ((lastFragment as NotasEscreverFragment).clicouBotaoVoltar()) {
                    super.onBackPressed()
                }
            } else if ( lastFragment is ExpositoresFragment) {
                if ((lastFragment as ExpositoresFragment).clicouBotaoVoltar()) {
                    super.onBackPressed()
                }
            } else if ( lastFragment is UsuarioConexoes) {
                if ((lastFragment as UsuarioConexoes).clicouBotaoVoltar()) {
                    super.onBackPressed()
                }
            } else if ( lastFragment is ProgramaFiltroFragment) {
                if ((lastFragment as ProgramaFiltroFragment).clicouBotaoVoltar()) {
                    super.onBackPressed()
                }
            } else if ( lastFragment is ProgramaDetalhesFragment) {
                if ((lastFragment as ProgramaDetalhesFragment).clicouBotaoVoltar()) {
                    super.onBackPressed()
                }
            } else if ( lastFragment is PerguntasFragment) {
                if ((lastFragment as PerguntasFragment).clicouBotaoVoltar()) {
                    super.onBackPressed()
                }
            } else if ( lastFragment is PalestrantesFragment) {
                if ((lastFragment as PalestrantesFragment).clicouBotaoVoltar()) {
                    super.onBackPressed()
                }
            } else if ( lastFragment is ExpositoresDetalhesFragment) {
                if ((lastFragment as ExpositoresDetalhesFragment).clicouBotaoVoltar()) {
                    super.onBackPressed()
                }
            } else if ( lastFragment is TabFragment) {
                if ((lastFragment as TabFragment).clicouBotaoVoltar()) {
                    super.onBackPressed()
                }
            } else if ( lastFragment is UsuarioMeuPerfil) {
                if ((lastFragment as UsuarioMeuPerfil).clicouBotaoVoltar()) {
                    super.onBackPressed()
                }
            } else if (lastFragment is PlayerVideoFragment) {
                if ((lastFragment as PlayerVideoFragment).clicouBotaoVoltar()) {
                    super.onBackPressed()
                }
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The hardware menu key toggles the drawer and is always consumed. Other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!mDrawerLayout!!.isDrawerOpen) {
                mDrawerLayout!!.openDrawer()
            } else {
                mDrawerLayout!!.closeDrawer()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle's onOptionsItemSelected override flips the drawer for the home item and
        // returns false. These checks therefore never return early, and the code below decides the
        // result.
        if (mDrawerToggle!!.isDrawerIndicatorEnabled()) {
            if (mDrawerToggle!!.onOptionsItemSelected(item)) {
                return false
            }
        }
        if (mDrawerToggle!!.onOptionsItemSelected(item)) {
            return false
        }
        // Handle action bar item clicks
        val id = item.itemId
        // With the drawer indicator off, the home arrow acts as back and follows onBackPressed's
        // fragment rules. Other items get the default handling.
        return if (id == android.R.id.home) {
            if (mDrawerToggle!!.isDrawerIndicatorEnabled) {
                mDrawerToggle!!.onOptionsItemSelected(item)
            } else {
                onBackPressed()
                true
            }
        } else super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Runs after invalidateOptionsMenu from the drawer callbacks. Every action item is hidden
        // while the drawer is open and shown again once it closes.
        drawerOpen = mDrawerLayout!!.isDrawerOpen
        for ( i in 0..menu.size() - 1 ) {
            val item = menu.getItem(i) as MenuItem
            item.isVisible = !drawerOpen
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Opens the screen for a drawer row. The class is loaded by name (the ui package plus
     * nomeFragmentAd) and built with its no-argument constructor, so each name in the menu JSON
     * must match a Fragment class in that package. Arguments always carry MenuIconeAtivo=true,
     * plus keyMenu → valueMenu when keyMenu is not empty. indexSelecionadoMenu changes before the
     * attempt. Any exception is swallowed: the screen, title and singleton values stay as they
     * were, and the drawer stays open.
     */
    private fun displayView(position: Int) {
        val app = listaMenuAppItens!!.get(position)
        val params = Bundle()
        var fragment : Fragment? = null
        params.putBoolean("MenuIconeAtivo", true)
        val fragmentManager = supportFragmentManager
        indexSelecionadoMenu = listaMenuAppItens!!.indexOf(app)
        try {
            val fragmentClass = Class.forName("br.com.bratevan.abitrigo2019.ui." + app.nomeFragmentAd)
            fragment = fragmentClass!!.newInstance() as Fragment
            if (app.keyMenu != "") params.putString(app.keyMenu, app.valueMenu)
            fragment.arguments = params
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.frame_container, fragment, app.nomeFragmentAd)
            fragmentTransaction.commit()
            title = app.tituloBarra
            // Screens opened from the drawer start with these MeuSingleton values reset, whatever
            // an earlier screen left in them.
            MeuSingleton.getInstance().tituloBarra = app.tituloBarra
            MeuSingleton.getInstance().veioDaTelaInicialOuMenu = true
            mDrawerLayout!!.closeDrawer()
            MeuSingleton.getInstance().appFoiParaBackgroundPermissao = false
            MeuSingleton.getInstance().veioDePatrocinador = false
            MeuSingleton.getInstance().posicaoItemSelecionado = null
        } catch (e: Exception){

        }
    }

    override fun setTitle(title: CharSequence?) {
        // Stores the title so onDrawerClosed can restore it after the drawer showed the app name.
        // Before setSupportActionBar has run, the title is only stored.
        mTitle = title
        if ( supportActionBar != null ) {
            supportActionBar!!.title = mTitle
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Syncing again after the state is restored makes the toggle icon match the drawer's
        // restored position.
        mDrawerToggle!!.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mDrawerToggle!!.onConfigurationChanged(newConfig)
    }

    /**
     * Request description passed to TarefaManipularBd. context must be this activity: the task
     * casts it to AtividadePrincipal to deliver the reply, and any other Context fails that cast.
     */
    inner class DataChamadaRequisicao {
        var context: Context? = null
        var url: String? = null
        var params: HashMap<String, Any>? = null
    }

    /**
     * Chooses which JSON feeds the parse step for a tag. Any server answer other than the two
     * error strings is stored and used. On error, if the menu has never loaded, a no-connection
     * dialog appears and the chain stops. Otherwise the stored JSON for the tag (element 1 of the
     * row) is reused. With no stored row, the tag is skipped and the next one is tried: MenuApp →
     * Conteudo → Banners → MeuUsuario.
     */
    private fun recebeuResultadosDoServidor (tagJson: String, resultadoServidor: String) {
        // buscarJson gives the stored row for the tag, wrapped in a one-element array. An empty
        // dados[0] means nothing is stored for that tag.
        var dados = arrayOf(this.datasource!!.buscarJson(tagJson))
        if (resultadoServidor == "erro" || resultadoServidor == "Você não está conectado à internet") {
            if(!getPreferencias(this.context).getBoolean("salvouAoMenosUmaVezJsonMenu", false)) {
                AlertDialogSimples(this.context, this.resources.getString(R.string.Semconexaocomainternet), this.resources.getString(R.string.Nãofoipossívelutilizarsuaconexãoparacarregarosdados_Porfavorabraseuaplicativonovamente_))
            }else{
                if (dados[0].isNotEmpty()){
                    this.atualizarOuInserirJsonNoSQLite(dados[0], dados[0][1], tagJson)
                } else {
                    this.atualizarOuInserirJsonNoSQLite(dados[0], "", when(tagJson) {
                                "MenuApp" -> "Conteudo"
                                "Conteudo" -> "Banners"
                                "Banners" -> "MeuUsuario"
                                else -> ""
                                })
                }
            }
        } else {
            this.atualizarOuInserirJsonNoSQLite(dados[0], resultadoServidor, tagJson)
        }
    }

    /**
     * Stores strjson under tagJson when it is not empty, together with the first element of the
     * old row ("" when there is none). It then reads the row back and routes element 1 to the
     * tag's parse task; any "[]" in menu, content or banner JSON first triggers one new request.
     * Example: offline, no stored Conteudo row, so tag Banners arrives with "". Nothing is stored,
     * and Banners' stored JSON is parsed if present; otherwise a Banners request is sent.
     */
    private fun atualizarOuInserirJsonNoSQLite(dados: Array<String>, strjson: String, tagJson: String) {
        if ( strjson.length > 0) {
            var jsonAntigo = if (dados.size == 0) "" else dados[0]
            this.datasource!!.manipularJson(arrayOf(jsonAntigo, strjson, tagJson))
        }
        val json = this.datasource!!.buscarJson(tagJson)
        if (json.isNotEmpty()) {
            Log.i("REQUISICAO", tagJson)
            val strJson = json[1]
            when(tagJson) {
                "MenuApp" -> if(strJson.contains("[]") && !menuappjson) {
                                manipularBdMenuApp()
                                menuappjson = !menuappjson
                            }else{
                                carregarJsonMenuApp(strJson)
                            }
                "MeuUsuario" -> carregarJsonMeuUsuario(strJson)
                "Conteudo" -> if(strJson.contains("[]") && !conteudojson) {
                                    manipularBdConteudo()
                                    conteudojson = !conteudojson
                                }else{
                                    carregarJsonConteudo(strJson)
                                }
                "Push" -> carregarJsonGCM(strJson)
                "Banners" -> if(strJson.contains("[]") && !bannerjson) {
                                manipularBdBanners()
                                bannerjson = !bannerjson
                            }else{
                                carregarJsonBanners(strJson)
                            }
            }
        } else {
            when(tagJson) {
                "MenuApp" -> manipularBdMenuApp()
                "MeuUsuario" -> manipularBdMeuUsuario()
                "Conteudo" -> manipularBdConteudo()
                "Banners" -> manipularBdBanners()
            }
        }
    }

    /**
     * Menu request: posts only the table name to the shared lookup endpoint. The reply returns
     * through TarefaManipularBd under tag MenuApp. The other manipularBd* methods differ only in
     * table and tag, except MeuUsuario, which also changes the endpoint and adds keys.
     */
    private fun manipularBdMenuApp() {
        val dataChamadaRequisicao = DataChamadaRequisicao()
        dataChamadaRequisicao.url = "https://www.servidor-app.example/app/config/buscasSimples.php"
        dataChamadaRequisicao.context = context
        val params = LinkedHashMap<String, Any>()
        params["tabela"] = "abitrigo2019_menuapp"
        dataChamadaRequisicao.params = params
        val tarefaBD = TarefaManipularBd("MenuApp")
        tarefaBD.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataChamadaRequisicao)
    }

    /**
     * Parses the menu off the main thread. TarefaMenuApp then installs the drawer and requests the
     * content.
     */
    private fun carregarJsonMenuApp(json: String ) {
        val TMA = TarefaMenuApp(this)
        TMA.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json)
    }

    private fun manipularBdConteudo() {
        val dataChamadaRequisicao = DataChamadaRequisicao()
        dataChamadaRequisicao.url = "https://www.servidor-app.example/app/config/buscasSimples.php"
        dataChamadaRequisicao.context = context
        val params = LinkedHashMap<String, Any>()
        params["tabela"] = "abitrigo2019_conteudo"
        dataChamadaRequisicao.params = params
        val tarefaBD = TarefaManipularBd("Conteudo")
        tarefaBD.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataChamadaRequisicao)
    }

    /**
     * Parses the content off the main thread. TarefaConteudo then requests the banners.
     */
    private fun carregarJsonConteudo(json: String) {
        val TC = TarefaConteudo(this)
        TC.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json)
    }

    private fun manipularBdBanners() {
        val dataChamadaRequisicao = DataChamadaRequisicao()
        dataChamadaRequisicao.url = "https://www.servidor-app.example/app/config/buscasSimples.php"
        dataChamadaRequisicao.context = context
        val params = LinkedHashMap<String, Any>()
        params["tabela"] = "abitrigo2019_banners"
        dataChamadaRequisicao.params = params
        val tarefaBD = TarefaManipularBd("Banners")
        tarefaBD.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataChamadaRequisicao)
    }

    /**
     * Parses the banners off the main thread. TarefaBanners then requests the user profile.
     */
    private fun carregarJsonBanners(json: String) {
        val TC = TarefaBanners(this)
        TC.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json)
    }

    /**
     * Profile request. Besides the three tables, it sends condicao buscaUsuario and the logged-in
     * user_id from ClasseApoio, so a login must exist.
     */
    private fun manipularBdMeuUsuario() {
        val dataChamadaRequisicao = DataChamadaRequisicao()
        dataChamadaRequisicao.url = "https://www.servidor-app.example/app/config/visitantes2018v2.php"
        dataChamadaRequisicao.context = context
        val params = LinkedHashMap<String, Any>()
        params["tabela"] = "abitrigo2019_visitantes"
        params["tabela_relacao"] = "abitrigo2019_rel_vis_inter"
        params["tabela_interesses"] = "abitrigo2019_interesses"
        params["condicao"] = "buscaUsuario"
        params["user_id"] = ClasseApoio(context!!).idDeLogin()
        dataChamadaRequisicao.params = params
        val tarefaBD = TarefaManipularBd("MeuUsuario")
        tarefaBD.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataChamadaRequisicao)
    }

    /**
     * Updates the stored user off the main thread. TarefaMeuUsuario then redraws the header and
     * requests the pushes.
     */
    private fun carregarJsonMeuUsuario(json: String) {
        val TMU = TarefaMeuUsuario(this)
        TMU.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json)
    }

    /**
     * Push list request. Its reply is tagged Push and feeds the last step of the chain.
     */
    private fun manipularBdGCM() {
        val dataChamadaRequisicao = DataChamadaRequisicao()
        dataChamadaRequisicao.url = "https://www.servidor-app.example/app/config/buscasSimples.php"
        dataChamadaRequisicao.context = context
        val params = LinkedHashMap<String, Any>()
        params["tabela"] = "abitrigo2019_notificacoes"
        dataChamadaRequisicao.params = params
        val tarefaBD = TarefaManipularBd("Push")
        tarefaBD.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataChamadaRequisicao)
    }

    /**
     * Lists the due pushes off the main thread. TarefaGCM then updates the counters and the
     * visible screen.
     */
    private fun carregarJsonGCM(json: String) {
        val TG = TarefaGCM(this)
        TG.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json)
    }

    /**
     * Builds the list of pushes that are due. Only entries whose data (dd/MM/yyyy HH:mm) is at or
     * before the current minute are kept, with English texts unless the device language contains
     * "pt". Now is formatted and parsed back to drop the seconds, so a push for 14:35 counts at
     * 14:35:40 through the equality test. Any exception, such as a bad date or a missing key, ends
     * the loop and returns the pushes collected so far.
     */
    private fun listarPushs(resultado: String): ArrayList<Gcm> {
        val listaPush = ArrayList<Gcm>()
        try {
            val jsonArray = JSONArray(resultado)
            for ( i in 0..jsonArray.length() - 1 ) {
                val obj = jsonArray.getJSONObject(i)
                val push = Gcm()
                push.data = obj.getString("data")
                val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                val hojeFormatted = formatter.parse(formatter.format(Date()))
                val diaPush = formatter.parse(push.data!!)
                //testa se data determinada se encontra antes da data atual (returna um Boolean)
                if ( hojeFormatted.after(diaPush) || hojeFormatted == diaPush ) {
                    if ( !Locale.getDefault().language.contains("pt") ) {
                        push.mensagem = obj.getString("mensagemEn")
                        push.conteudo = obj.getString("conteudoEn")
                    } else {
                        push.mensagem = obj.getString("mensagem")
                        push.conteudo = obj.getString("conteudo")
                    }
                    listaPush.add(push)
                }
            }
        } catch (e: Exception) {

        }
        return listaPush
    }

    /**
     * Default SharedPreferences holding this class's flags and counters: contadorPushsNovos,
     * chegouPush, numPushsSqlite, setTelaInicial and salvouAoMenosUmaVezJsonMenu.
     */
    private fun getPreferencias(context: Context?) : SharedPreferences{
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Sends one request on the thread pool and passes the reply to recebeuResultadosDoServidor
     * under the tag given at construction. The activity is held weakly, taken from the request's
     * context. If the activity or the tag reference is gone, the reply is dropped. A null reply is
     * treated as "erro", which takes the stored-JSON path.
     */
    class TarefaManipularBd(tagJson: String) : AsyncTask<AtividadePrincipal.DataChamadaRequisicao, Unit, String>() {
        private var activityReference: WeakReference<AtividadePrincipal>? = null
        private var tagjson: WeakReference<String>? = null

        init {
            this.tagjson = WeakReference<String>(tagJson)
        }

        override fun doInBackground(vararg params: DataChamadaRequisicao) : String? {
            var requisicao = params[0]
            activityReference = WeakReference(requisicao.context as AtividadePrincipal)
            return ConexaoServidor.executaHttpPostParametros(requisicao.url!!, requisicao.params!! , requisicao.context!!)
        }

        override fun onPostExecute(resultadoServidor: String?) {
            super.onPostExecute(resultadoServidor)
            val activity = activityReference?.get() ?: return
            val tag = this.tagjson?.get() ?: return
            activity.recebeuResultadosDoServidor(tag, resultadoServidor ?: "erro")
        }
    }

    /**
     * Turns the menu JSON into MenuApp rows on the thread pool. The activity is held weakly, and
     * its ObjectMapper is used from the background thread.
     */
    class TarefaMenuApp(context: Context) : AsyncTask<String, Unit, ArrayList<MenuApp>>() {
        private var activityReference: WeakReference<AtividadePrincipal>? = null
        private var contextref: WeakReference<Context>? = null

        init {
            activityReference = WeakReference<AtividadePrincipal>(WeakReference<Context>(context).get()!! as AtividadePrincipal)
            contextref = WeakReference<Context>(context)
        }

        override fun doInBackground(vararg params: String) : ArrayList<MenuApp> {
            val listaMenu = ArrayList<MenuApp>()
            val menuApp = JSONArray()
            try {
                val jsonArray = JSONArray(params[0])
                for (i in 0..jsonArray.length() - 1) {
                    val obj = jsonArray.getJSONObject(i)
                    // Rows with an empty ordem are skipped. A missing ordem key, or any failed
                    // readValue, ends parsing and keeps the rows read so far.
                    if (obj.getString("ordem").toString().length > 0) {
                        val menu = activityReference!!.get()!!.objectMapper!!.readValue(obj.toString() , MenuApp::class.java)
                        // Titles come from the En fields when the device language does not contain
                        // "pt".
                        if (!Locale.getDefault().language.contains("pt")) {
                            menu.tituloMenu = obj.getString("tituloMenuEn")
                            menu.tituloBarra = obj.getString("tituloBarraEn")
                        }
                        menuApp.put(obj)
                        listaMenu.add(menu)
                    }
                }
            } catch (e: Exception) {

            }
            return listaMenu
        }

        /**
         * Runs on the main thread. It sorts the rows by ordem, marks the InicioFragment row,
         * publishes the list to MeuSingleton and the activity, and rebuilds the drawer adapter. It
         * also stores salvouAoMenosUmaVezJsonMenu, which suppresses the offline dialog from then
         * on, and requests the content. If the activity is gone, nothing is published and the
         * chain stops.
         */
        override fun onPostExecute(lista: ArrayList<MenuApp>) {
            super.onPostExecute(lista)
            if (activityReference?.get() == null) return
            //Colocar os itens na ordem que está em ordem
            lista.sortWith(Comparator { item1, item2 -> compareValues(item1.ordem, item2.ordem) });
            for (app in lista) {
                if (app.nomeFragmentAd != null) {
                    if (app.nomeFragmentAd == "InicioFragment") {
                        activityReference!!.get()!!.indexSelecionadoMenu = lista.indexOf(app)
                        activityReference!!.get()!!.mDrawerList!!.setItemChecked(activityReference!!.get()!!.indexSelecionadoMenu, true)
                        break
                    }
                }
            }
            MeuSingleton.getInstance().listaMenu = lista
            activityReference!!.get()!!.listaMenuAppItens = lista
            activityReference!!.get()!!.mAdapter = MenuAppListAdapter(contextref!!.get()!!, lista)
            activityReference!!.get()!!.mDrawerList!!.adapter = activityReference!!.get()!!.mAdapter
            activityReference!!.get()!!.mDrawerList!!.setItemChecked(activityReference!!.get()!!.indexSelecionadoMenu, true)
            val preferencias = activityReference!!.get()!!.getPreferencias(contextref!!.get())
            val edit = preferencias.edit()
            edit.putBoolean("salvouAoMenosUmaVezJsonMenu", true)
            edit.apply()
            activityReference!!.get()!!.manipularBdConteudo()
        }
    }

    /**
     * Parses the content into Conteudo items, with En texts on devices whose language does not
     * contain "pt". The items are published to MeuSingleton even when the activity is gone. If the
     * activity is still there, chegouPush is cleared when a positive count is stored, without
     * onResume's clicoubanner check, and the banners are requested next.
     */
    class TarefaConteudo(context: Context) : AsyncTask<String, Unit, ArrayList<Conteudo>>() {
        private var activityReference: WeakReference<AtividadePrincipal>? = null
        private var contextref: WeakReference<Context>? = null

        init {
            activityReference = WeakReference<AtividadePrincipal>(WeakReference<Context>(context).get()!! as AtividadePrincipal)
            contextref = WeakReference<Context>(context)
        }

        override fun doInBackground(vararg params: String) : ArrayList<Conteudo> {
            val listaconteudo= ArrayList<Conteudo>()
            val conteudo= JSONArray()
            try {
                val jsonArray = JSONArray(params[0])
                for (i in 0..jsonArray.length() - 1) {
                    val obj = jsonArray.getJSONObject(i)
                    // Any parse error ends the loop, and the items read so far are still
                    // published.
                    val menu = activityReference!!.get()!!.objectMapper!!.readValue(obj.toString() , Conteudo::class.java)
                    if (!Locale.getDefault().language.contains("pt")) {
                        menu.titulo = obj.getString("tituloEn")
                        menu.conteudo = obj.getString("conteudoEn")
                    }
                    conteudo.put(obj)
                    listaconteudo.add(menu)
                }
            } catch (e: Exception) {

            }
            return listaconteudo
        }

        override fun onPostExecute(lista: ArrayList<Conteudo>) {
            super.onPostExecute(lista)
            MeuSingleton.getInstance().listConteudo = lista
            if (activityReference?.get() == null) return
            val preferencias = activityReference!!.get()!!.getPreferencias(contextref!!.get())
            val chegouPushDoOneSignal = preferencias.getBoolean("chegouPush", false)
            val contadorPushsNovos = preferencias.getString("contadorPushsNovos", "0")!!
            if ( chegouPushDoOneSignal ){
                if ( Integer.parseInt(contadorPushsNovos) > 0 ) {
                    val edit = preferencias.edit()
                    edit.putBoolean("chegouPush", false)
                    edit.apply()
                }
            }
            activityReference!!.get()!!.manipularBdBanners()
        }
    }

    /**
     * Keeps only banners with a non-empty imagem; a missing imagem key ends parsing with the
     * banners read so far. The list is published before the activity check, and the profile
     * request comes next.
     */
    class TarefaBanners(context: Context) : AsyncTask<String, Unit, ArrayList<Banners>>() {
        private var activityReference: WeakReference<AtividadePrincipal>? = null
        private var contextref: WeakReference<Context>? = null

        init {
            activityReference = WeakReference<AtividadePrincipal>(WeakReference<Context>(context).get()!! as AtividadePrincipal)
            contextref = WeakReference<Context>(context)
        }

        override fun doInBackground(vararg params: String) : ArrayList<Banners> {
            val listaBanners = ArrayList<Banners>()
            try {
                val jsonArray = JSONArray(params[0])
                for (i in 0..jsonArray.length() - 1) {
                    val obj = jsonArray.getJSONObject(i)
                    var imagens = obj.getString("imagem")
                    if ( imagens.length > 0) {
                        val banner = activityReference!!.get()!!.objectMapper!!.readValue(obj.toString(), Banners::class.java)
                        listaBanners.add(banner)
                    }
                }
            } catch (e: Exception) {

            }
            return listaBanners
        }

        override fun onPostExecute(lista: ArrayList<Banners>) {
            super.onPostExecute(lista)
            MeuSingleton.getInstance().listaBanners = lista
            if (activityReference?.get() == null) return
            activityReference!!.get()!!.manipularBdMeuUsuario()
        }
    }

    class TarefaMeuUsuario(context: Context) : AsyncTask<String, Unit, Unit>() {
        private var activityReference: WeakReference<AtividadePrincipal>? = null
        private var contextref: WeakReference<Context>? = null

        init {
            activityReference = WeakReference<AtividadePrincipal>(WeakReference<Context>(context).get()!! as AtividadePrincipal)
            contextref = WeakReference<Context>(context)
        }

        /**
         * Refreshes the stored user from the first element of the reply. interesses are joined
         * with "|": ["a","b"] → "a|b", and [] → "". The password keeps the locally stored senha.
         * Any null field hits !!, and the exception leaves the stored user unchanged. An empty
         * reply also changes nothing.
         */
        override fun doInBackground(vararg params: String) {
            try {
                val jsonArray = JSONArray(params[0])
                if (jsonArray.length() > 0) {
                    val obj = jsonArray.getJSONObject(0)
                    val usuario = activityReference!!.get()!!.objectMapper!!.readValue(obj.toString() , Usuario::class.java)
                    val jsvalue = obj.getJSONArray("interesses")
                    var interesses = ""
                    for (posicao in 0.. jsvalue.length() -1) {
                        val item = jsvalue.getString(posicao)
                        if ( interesses.length == 0 )
                            interesses += item
                        else
                            interesses += "|" + item
                    }
                    val usuarioSalvo = activityReference!!.get()!!.datasource!!.buscarUsuario(ClasseApoio(contextref!!.get()!!).idDeLogin())!!
                    // atualizarUsuario takes its values by position, so this order must match the
                    // column order DBAdapter expects.
                    activityReference!!.get()!!.datasource!!.atualizarUsuario(arrayOf(usuario.nome!!, usuario.emaillogin!!, usuarioSalvo.senha!! , usuario.foto!!, usuario.tipologin!!, usuario.id!!,  usuario.empresa!!, usuario.cargo!!, usuario.site!!, usuario.telefone!!, usuario.cidade!!, usuario.pais!!, usuario.infosadicionais!!, interesses))
                }
            } catch (e: Exception) {

            }
        }

        /**
         * Redraws the header from the database, which holds the new values when the update
         * succeeded. The push request follows even when it did not.
         */
        override fun onPostExecute(result: Unit) {
            super.onPostExecute(result)
            if (activityReference?.get() == null) return
            val usuario = activityReference!!.get()!!.datasource!!.buscarUsuario(ClasseApoio(contextref!!.get()!!).idDeLogin())
            if (usuario != null) activityReference!!.get()!!.setarInfosDeUsuario(usuario)
            activityReference!!.get()!!.manipularBdGCM()
        }
    }

    /**
     * Last step of the chain: lists the due pushes in the background, then updates the new-push
     * counter and tells the visible screen that loading finished.
     */
    class TarefaGCM (context: Context) : AsyncTask<String, Unit, List<Gcm>>() {
        private var activityReference: WeakReference<AtividadePrincipal>? = null
        private var contextref: WeakReference<Context>? = null

        init {
            activityReference = WeakReference<AtividadePrincipal>(WeakReference<Context>(context).get()!! as AtividadePrincipal)
            contextref = WeakReference<Context>(context)
        }

        override fun doInBackground(vararg params: String) : List<Gcm> {
            //listarPushs recebe o json do servidor e lista as mensagens recebidas
            return activityReference?.get()?.listarPushs(params[0]) ?: ArrayList()
        }

        override fun onPostExecute(lista: List<Gcm>) {
            super.onPostExecute(lista)
            if (activityReference?.get() == null) return
            val preferencias = activityReference!!.get()!!.getPreferencias(contextref!!.get()!!)
            val edit = preferencias.edit()

            // numPushsSqlite is the list size seen on the previous run, and the difference is
            // added to contadorPushsNovos. Example: stored 5, now 8 → counter +3; now 3 → counter
            // −2. The new size is stored in every case.
            val numPushsSqlite = Integer.parseInt(preferencias.getString("numPushsSqlite", "0")!!)
            if (numPushsSqlite != lista.size) {
                val numPushsEncontrados = lista.size - numPushsSqlite
                val contadorPushsNovos = Integer.parseInt(preferencias.getString("contadorPushsNovos", "0")!!)
                edit.putString("contadorPushsNovos", (contadorPushsNovos + numPushsEncontrados).toString()).apply()
            }
            edit.putString("numPushsSqlite", lista.size.toString()).apply()
            // Only the first visible fragment is checked. If it is one of the listed screens, it
            // becomes the delegate and is told the update finished. Each listed class must
            // implement DelegateAtividadePrincipal, or the cast throws.
            val fragmentList = activityReference!!.get()!!.supportFragmentManager.fragments
            for (fragment in fragmentList) {
                if (fragment != null && fragment.isVisible) {
                    when (fragment) {
                        is InicioFragment,
                        is UsuarioMeuEvento,
                        is ConteudoFragment,
                        is ProgramacaoFragment,
                        is ExpositoresFragment,
                        is PatrocinadoresFragment,
                        is AcontecendoAgoraFragment,
                        is PalestrantesFragment,
                        is TabFragment -> {
                            activityReference!!.get()!!.delegateAtividadePrincipal = fragment as DelegateAtividadePrincipal
                            activityReference!!.get()!!.delegateAtividadePrincipal!!.avisoAtualizacaoAcabou()
                        }
                    }
                    break
                }
            }
        }
    }
}
