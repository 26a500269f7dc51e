/*
 * Builds the signed-in user's personal event dashboard as a fragment. It stacks a profile header,
 * suggested connections, favourite connections, notes, favourite activities and favourite
 * exhibitors in one vertical layout. onCreateView inflates the root and calls setarTela, which
 * adds each section with its empty-state panel showing and then starts one AsyncTask per list
 * section on the thread pool. Each task reads the local database in the background, then fills its
 * section and the header counters in onPostExecute. Section buttons share one onClick that routes
 * by the integer tag set on them, and the favourite-activity rows can toggle favourites in place,
 * which reruns the activity task.
 */
package br.com.bratevan.abitrigo2019.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Expositor
import br.com.bratevan.abitrigo2019.bean.Nota
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.AlertDialogSimples
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.interfaces.DelegateNotaSalva
import br.com.bratevan.abitrigo2019.interfaces.ListViewCustom
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.ControladorViewBanner
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.model.UsuariosAdapter

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone

import ui.UsuarioMeuPerfil

/**
 * Serves as the fragment itself, the main activity's delegate for banner refresh, the single click
 * listener for section buttons and the note-saved delegate. Most fields hold section views that
 * setarTela assigns before starting the tasks whose onPostExecute reads them again.
 */
class UsuarioMeuEvento : Fragment(), DelegateAtividadePrincipal, View.OnClickListener,
    DelegateNotaSalva {
    /**
     * Profile header; the connection, activity and exhibitor tasks write their counters into it,
     * so it is set before any of them starts.
     */
    var viewusuario: ConstraintLayout? = null
    private lateinit var rootView : View

    private var linearLayoutVertical: LinearLayout? = null
    private var aP: AtividadePrincipal? = null
    var mcontext: Context? = null
    private var viewListaConexoesMinhas: ConstraintLayout? = null
    private var viewativfavoritas: ConstraintLayout? = null
    /**
     * Trimmed favourite activities shown as rows; each row's position indexes into it, so
     * setPalestraItem and its favourite toggle rely on it matching the rows built last.
     */
    lateinit var listaTabelaPrgFav : ArrayList<Programa>
    private var viewexpfavoritos: ConstraintLayout? = null
    /**
     * At most ten favourite exhibitors, newest first; the exhibitor pager reads it by position,
     * and tag 7 sorts it in place before passing it on.
     */
    private var listaExpFav: ArrayList<Expositor>? = null
    private var datasource : DBAdapter? = null
    private var usuario : Usuario? = null
    private var viewanotacoes:ConstraintLayout? = null
    /**
     * Up to ten notes backing the notes pager; TarefaSQLiteNotas replaces it on each run.
     */
    private var listaNotas = ArrayList<Nota>()
    private var viewbanner : RelativeLayout? = null

    /**
     * Full program parsed from stored JSON by TarefaSQLitePrograma on a worker thread; while it is
     * empty the date filter in that task stays off.
     */
    private var programacao =  ArrayList<Programa>()

    /**
     * Configured in onCreateView to ignore unknown JSON properties; used both by the background
     * activity task and by the favourite toggle on the main thread.
     */
    private var objectMapper = ObjectMapper()
    /**
     * Every distinct favourite activity, untrimmed; tag 10 and the row clicks pass this list
     * rather than the trimmed rows.
     */
    private var listaFavAtividades: ArrayList<Programa>? = null

    /**
     * Set when a favourite-connection row is tapped; checkPermissions and
     * onRequestPermissionsResult save this user as a contact and assert it is non-null.
     */
    var usuarioSelecionado : Usuario? = null

    /**
     * Order matters: the context and activity are captured first, the user lookup and banner need
     * mcontext, and setarTela needs both rootView and mcontext. The cast fails if the host
     * activity is not AtividadePrincipal.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.inicio_fragment, container, false)
        mcontext = activity!!
        // Needed so onPrepareOptionsMenu is called, where the menu is emptied.
        setHasOptionsMenu(true)
        aP = activity as AtividadePrincipal
        (aP!!.mDrawerToggle!!).setDrawerIndicatorEnabled(true)
        aP!!.title = mcontext!!.resources.getString(R.string.Meueventotitulo)

        rootView.findViewById<TextView>(R.id.tvPrimeiraRequisicao).visibility = View.GONE

        // Lets the Programa JSON carry fields the bean lacks without the parse throwing; it must
        // be set before setarTela starts TarefaSQLitePrograma below.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        datasource = DBAdapter(mcontext!!)
        // Loads the signed-in user by the login id; the assertion throws if no row is returned.
        // setarTela looks the user up again into its own local.
        usuario = datasource!!.buscarUsuario(ClasseApoio(mcontext!!).idDeLogin())!!

        linearLayoutVertical = rootView.findViewById(R.id.linearVerticalInicio)
        viewbanner = rootView.findViewById(R.id.viewbanner)
        // The banner controller is built for the banner view and not kept; avisoAtualizacaoAcabou
        // builds a fresh one when an update ends.
        ControladorViewBanner(viewbanner!!,mcontext!!, activity!!.supportFragmentManager)
        setarTela()


        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Reports this screen to Firebase Analytics on every resume, under the title string and
        // the screen class name atividadeprincipal.
        FirebaseAnalytics.getInstance(mcontext!!).setCurrentScreen(activity as AtividadePrincipal, mcontext!!.resources.getString(R.string.Meueventotitulo), "atividadeprincipal")
    }

    override fun avisoAtualizacaoAcabou() {
        ControladorViewBanner(viewbanner!!,mcontext!!, activity!!.supportFragmentManager)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Leaves the toolbar without menu items while this screen is shown.
        menu.clear()
    }

    /**
     * Rebuilds the whole dashboard: clears the vertical layout, then appends each section in
     * display order. For the list sections the empty-state panel is applied right away, because
     * the backing lists are still empty when checked just after their task starts; each task's
     * onPostExecute later swaps in the filled layout if it found data. Calling it again
     * re-inflates every section and restarts all four tasks.
     */
    private fun setarTela() {
        rootView.findViewById<LinearLayout>(R.id.linearVerticalInicio).removeAllViews()

        val datasource = DBAdapter(mcontext!!)
        val usuario = datasource.buscarUsuario(ClasseApoio(mcontext!!).idDeLogin())

        viewusuario = View.inflate(mcontext, R.layout.usuario_meuevento_usuario, null) as ConstraintLayout
        rootView.findViewById<LinearLayout>(R.id.linearVerticalInicio).addView(viewusuario)
        usuario!!
        // Only a non-empty photo URL is loaded, bypassing Picasso's memory cache so a changed
        // photo shows; an empty one leaves the layout's image. The assertion throws when foto is
        // null.
        if (usuario.foto!!.isNotEmpty()) {
            Picasso.get().load(usuario.foto).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(VerificaDrawable().getDrawable(this.mcontext, R.drawable.foto_padrao)).into(viewusuario!!.findViewById<ShapedImageView>(R.id.ivfotousuario))
        }

        (viewusuario!!.findViewById(R.id.tvnomeusuario) as TextView).text = usuario.nome
        viewusuario!!.findViewById<Button>(R.id.btSair).setOnClickListener(SairClickListener(this))

        viewusuario!!.findViewById<Button>(R.id.btMeuCadastro).setOnClickListener {
            ClasseApoio(mcontext!!).irFragment(UsuarioMeuPerfil(), null)
        }



        // Tapping anywhere on the suggested-connections card opens the connections screen on tab
        // 1.
        val viewConexoesSugeridas = View.inflate(mcontext, R.layout.inicio_viewconexoessugeridas, null) as ConstraintLayout
        rootView.findViewById<LinearLayout>(R.id.linearVerticalInicio).addView(viewConexoesSugeridas)
        viewConexoesSugeridas.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("tabconexões", 1)
            ClasseApoio(mcontext!!).irFragment(UsuarioConexoes(), bundle)
        }


        // Three random visitors fill the three fixed image slots by index; with fewer than three,
        // the remaining slots keep their layout images. An empty photo URL gets the default
        // drawable set directly rather than through Picasso.
        val visitantesAleatorios = ClasseApoio(mcontext).montarArrayRandomVisitantes(3,true)
        for ((i, visitante) in visitantesAleatorios.withIndex()) {
            val imageview : ImageView = when(i) {
                0 -> {
                    viewConexoesSugeridas.findViewById(R.id.ivFoto1)
                }
                1 -> {
                    viewConexoesSugeridas.findViewById(R.id.ivFoto2)
                }
                2 -> {
                    viewConexoesSugeridas.findViewById(R.id.ivFoto3)
                }
                else -> {
                    viewConexoesSugeridas.findViewById(R.id.ivFoto1)
                }
            }

            if (visitante.foto!!.isNotEmpty()) {
                Picasso.get().load(visitante.foto).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(VerificaDrawable().getDrawable(context, R.drawable.foto_padrao)).into(imageview)
            }
            else {
                imageview.setImageDrawable(VerificaDrawable().getDrawable(context, R.drawable.foto_padrao))
            }

        }




        viewListaConexoesMinhas = View.inflate(mcontext, R.layout.usuario_minhasconexoes, null) as ConstraintLayout
        rootView.findViewById<LinearLayout>(R.id.linearVerticalInicio).addView(viewListaConexoesMinhas)


        // Nothing is added to this list, so the size check below is true and the no-connections
        // panel shows until TarefaSQLiteUsuario's onPostExecute makes the list visible.
        val listavisitantefav = ArrayList<Usuario>()
        // popular lista
        TarefaSQLiteUsuario().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        // Tag 1 makes onClick open the connections screen on tab 0.
        viewListaConexoesMinhas!!.findViewById<Button>(R.id.btVerTodas).setOnClickListener(this)
        viewListaConexoesMinhas!!.findViewById<Button>(R.id.btVerTodas).tag = 1



        if (listavisitantefav.size == 0) {
            setViewSemConexoesMinhas()

        }

        viewanotacoes = View.inflate(mcontext, R.layout.usuario_minhasanotacoes, null) as ConstraintLayout
        rootView.findViewById<LinearLayout>(R.id.linearVerticalInicio).addView(viewanotacoes)
        // Reset before the task starts; it is still empty at the check below, so the no-notes
        // panel shows first.
        listaNotas  = ArrayList()
        TarefaSQLiteNotas().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)


        // Tag 3 opens the notes list; tag 5 on the add button opens a blank note editor.
        viewanotacoes!!.findViewById<Button>(R.id.btVerTodas2).setOnClickListener(this)
        viewanotacoes!!.findViewById<Button>(R.id.btVerTodas2).tag = 3

        viewanotacoes!!.findViewById<Button>(R.id.btIncluir2).setOnClickListener(this)
        viewanotacoes!!.findViewById<Button>(R.id.btIncluir2).tag = 5

        if (listaNotas.isEmpty())
            setViewSemAnotacoes()






        viewativfavoritas = View.inflate(mcontext, R.layout.usuario_atividadesfavoritas, null) as ConstraintLayout
        rootView.findViewById<LinearLayout>(R.id.linearVerticalInicio).addView(viewativfavoritas)


        // Tag 10 opens the favourite-activity table; tag 11 on the add button opens the program
        // screen.
        viewativfavoritas!!.findViewById<Button>(R.id.btVerTodasAF).setOnClickListener(this)
        viewativfavoritas!!.findViewById<Button>(R.id.btVerTodasAF).tag = 10

        viewativfavoritas!!.findViewById<Button>(R.id.btIncluirAF).setOnClickListener(this)
        viewativfavoritas!!.findViewById<Button>(R.id.btIncluirAF).tag = 11

        // Reset before the task; its onPostExecute assigns the computed rows, and until then the
        // empty panel is shown.
        listaTabelaPrgFav = ArrayList()
        TarefaSQLitePrograma().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        if (listaTabelaPrgFav.isEmpty()) {
            setViewSemAtivFavoritos()
        }





        viewexpfavoritos = View.inflate(mcontext, R.layout.usuario_expositoresfavoritos, null) as ConstraintLayout
        rootView.findViewById<LinearLayout>(R.id.linearVerticalInicio).addView(viewexpfavoritos)


        // Tag 7 opens the exhibitor table with the favourites; tag 8 on the add button opens the
        // exhibitor list.
        viewexpfavoritos!!.findViewById<Button>(R.id.btVerTodasEF).setOnClickListener(this)
        viewexpfavoritos!!.findViewById<Button>(R.id.btVerTodasEF).tag = 7

        viewexpfavoritos!!.findViewById<Button>(R.id.btIncluirEF).setOnClickListener(this)
        viewexpfavoritos!!.findViewById<Button>(R.id.btIncluirEF).tag = 8

        // Reset before the task; the empty panel shows until onPostExecute finds favourites.
        listaExpFav = ArrayList()
        TarefaSQLiteExpositores().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        if (listaExpFav!!.isEmpty()) {
            setViewSemExpFavoritos()
        }


    }


    /**
     * Switches the connections section to its empty state and wires the add button with tag 2,
     * which onClick maps to connections tab 2.
     */
    fun setViewSemConexoesMinhas() {
        viewListaConexoesMinhas!!.findViewById<ConstraintLayout>(R.id.layoutMinhasConexoesVerTodas).visibility = View.GONE
        viewListaConexoesMinhas!!.findViewById<ConstraintLayout>(R.id.layoutSemConexoes).visibility = View.VISIBLE
        viewListaConexoesMinhas!!.findViewById<Button>(R.id.btIncluir).setOnClickListener(this)
        viewListaConexoesMinhas!!.findViewById<Button>(R.id.btIncluir).tag = 2
    }


    /**
     * Appends at most the first ten notes of lista to listaNotas, in order, without clearing it
     * first, so TarefaSQLiteNotas resets the list before calling. With 15 notes the loop breaks
     * right after the tenth is added, leaving 10.
     */
    fun montarListaNotas(lista : ArrayList<Nota>) {


        var i = 0
        for (nota in lista) {
            listaNotas.add(nota)

            i++
            if (i == 10)
                break
        }

    }

    /**
     * After a note is saved, waits one second and then scrolls the notes pager to its first page
     * with animation. The Handler binds to the calling thread's looper, and viewanotacoes must
     * still be set when the delay ends.
     */
    override fun clicouBotaoSalvarNota() {
        Handler().postDelayed({
            viewanotacoes!!.findViewById<ViewPager>(R.id.viewPagerNotas).setCurrentItem(0, true)
        }, 1000)

    }

    /**
     * Empty state for notes; the add button gets tag 4, which onClick handles like tag 5.
     */
    private fun setViewSemAnotacoes() {
        viewanotacoes!!.findViewById<ConstraintLayout>(R.id.layoutMinhasAnotacoes).visibility = View.GONE
        viewanotacoes!!.findViewById<ConstraintLayout>(R.id.layoutSemAnotacoes).visibility = View.VISIBLE
        viewanotacoes!!.findViewById<Button>(R.id.btIncluirNota).setOnClickListener(this)
        viewanotacoes!!.findViewById<Button>(R.id.btIncluirNota).tag = 4
    }


    /**
     * Empty state for favourite activities; tag 12 opens the program screen like tag 11.
     */
    private fun setViewSemAtivFavoritos() {

        viewativfavoritas!!.findViewById<ConstraintLayout>(R.id.layoutAtivFavoritas).visibility = View.GONE
        viewativfavoritas!!.findViewById<ConstraintLayout>(R.id.layoutSemAtivFavoritas).visibility = View.VISIBLE
        viewativfavoritas!!.findViewById<Button>(R.id.btIncluirAF2).setOnClickListener(this)
        viewativfavoritas!!.findViewById<Button>(R.id.btIncluirAF2).tag = 12
    }

    /**
     * Empty state for favourite exhibitors; tag 9 opens the exhibitor list like tag 8.
     */
    private fun setViewSemExpFavoritos() {

        viewexpfavoritos!!.findViewById<ConstraintLayout>(R.id.layoutExpFavoritos).visibility = View.GONE
        viewexpfavoritos!!.findViewById<ConstraintLayout>(R.id.layoutSemExpFavoritos).visibility = View.VISIBLE
        viewexpfavoritos!!.findViewById<Button>(R.id.btIncluirEF2).setOnClickListener(this)
        viewexpfavoritos!!.findViewById<Button>(R.id.btIncluirEF2).tag = 9
    }




    /**
     * Routes each section button by the Int tag set in setarTela and the empty-state helpers: 1
     * and 2 open the connections screen on tabs 0 and 2, 3 the notes list, 4 and 5 a blank note
     * editor, 7 the exhibitor table, 8 and 9 the exhibitor list, 10 the activity table, 11 and 12
     * the program. Tags with no branch do nothing, and every non-connection branch passes
     * meuevento = true.
     */
    override fun onClick(v: View) {
        val bundle = Bundle()

       when (v.tag) {
           1, 2 -> {
               if (v.tag == 1) {
                   bundle.putInt("tabconexões", 0)
                   // The chosen tab is also stored as a string on the singleton, alongside the
                   // bundle value.
                   MeuSingleton.instance.clicouTabConexoes = "0"
               } else {
                   bundle.putInt("tabconexões", 2)
                   MeuSingleton.instance.clicouTabConexoes = "2"
               }

               ClasseApoio(mcontext!!).irFragment(UsuarioConexoes(), bundle)
           }
           3, 4, 5 -> {

               bundle.putBoolean("meuevento", true)
               if (v.tag == 3) {
                   ClasseApoio(mcontext!!).irFragment(Notas_fragment(), bundle)
               } else {
                   val fragment = NotasEscreverFragment()
                   fragment.arguments = bundle
                   // The editor is pushed under notas_escrever as both fragment tag and back-stack
                   // name, so it can be found or popped by that name.
                   activity!!.supportFragmentManager.beginTransaction().replace(R.id.frame_container, fragment, "notas_escrever").addToBackStack("notas_escrever").commit()

               }
           }
           8,9,7 -> {

               bundle.putBoolean("meuevento", true)
               if (v.tag == 7) {

                   MeuSingleton.instance.tituloBarra = mcontext!!.resources.getString(R.string.Meueventotitulo)

                   // Sorts listaExpFav itself in place by contact name before handing it to the
                   // table screen.
                   listaExpFav!!.sortWith(compareBy<Expositor> { it.nomeContato })

                   bundle.putParcelableArrayList("expositoresfavoritos", listaExpFav)
                   ClasseApoio(mcontext!!).irFragment(TabelaVerMaisFragment(), bundle)

                 }
               else {
                   val fragment = ExpositoresFragment()
                   fragment.arguments = bundle
                   activity!!.supportFragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit()

               }
           }
           10,11,12 -> {
               bundle.putBoolean("meuevento", true)
               if (v.tag == 10) {
                   MeuSingleton.instance.tituloBarra = mcontext!!.resources.getString(R.string.Meueventotitulo)

                   // Passes the full favourite list rather than the trimmed rows; it is null until
                   // the activity task's background step has run.
                   bundle.putParcelableArrayList("programasfavoritos", listaFavAtividades)
                   ClasseApoio(mcontext!!).irFragment(TabelaVerMaisFragment(), bundle)
               }
               else {
                   val fragment = ProgramacaoFragment()
                   fragment.arguments = bundle
                   activity!!.supportFragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit()
               }

           }
           else -> {

           }
       }
    }


    /**
     * Folds every requested permission into one flag that stays true only if all are granted. If
     * any is missing on API 23 or later, the system dialog is requested with callbackId and the
     * answer arrives in onRequestPermissionsResult; otherwise usuarioSelecionado is saved as a
     * contact at once.
     */
    fun checkPermissions(callbackId: Int, vararg permissionsId: String) {
        var permissions = true
        for (p in permissionsId) {
            permissions = permissions && ContextCompat.checkSelfPermission(activity!!, p) == PackageManager.PERMISSION_GRANTED
        }

        if (!permissions && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            requestPermissions(permissionsId, callbackId)
        }
        else {
            ClasseApoio(mcontext!!).salvarContato(usuarioSelecionado!!)
        }

    }



    /**
     * Handles only REQUEST_ID_MULTIPLE_PERMISSIONS and ignores other ids. A grant saves
     * usuarioSelecionado as a contact; a refusal shows an alert with a title and message from
     * resources.
     */
    override fun onRequestPermissionsResult(callbackId: Int, permissions: Array<String>, grantResults: IntArray) {
        when (callbackId) {
            REQUEST_ID_MULTIPLE_PERMISSIONS -> {
                // Only the first result is checked: READ_CONTACTS, asked together with WRITE_CONTACTS
                // under this code.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    ClasseApoio(mcontext!!).salvarContato(usuarioSelecionado!!)

                }
                else {
                    AlertDialogSimples(
                            activity,
                            mcontext!!.resources.getString(R.string.Alerta),
                            mcontext!!.resources.getString(R.string.O_aplicativo_não_tem_permissão_de_acesso_aos_contatos_)
                    )
                }
            }
        }
    }

    /**
     * Pages the favourite exhibitors from listaExpFav, each page taking 48% of the pager width so
     * about two show side by side. POSITION_NONE makes the pager re-create every page whenever the
     * adapter reports a change. Each page view carries its position as tag, which onClick uses to
     * open that exhibitor's details.
     */
    inner class PagerExpFavoritosAdapter : PagerAdapter(), View.OnClickListener {
        private var mLayoutInflater: LayoutInflater
        init { mLayoutInflater = mcontext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater }
        override fun getItemPosition(obj: Any) = POSITION_NONE
        override fun getCount() = listaExpFav!!.size
        override fun isViewFromObject(view: View, obj: Any) = view == obj
        override fun getPageWidth(position: Int): Float {
                return 0.48f
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = mLayoutInflater.inflate(R.layout.usuario_expositoresfavoritos_item, container, false)
            val expositor = listaExpFav!![position]

            // Clears the logo view and cancels any pending Picasso load on it before a new one
            // starts, so an earlier request cannot land on this page.
            item.findViewById<ImageView>(R.id.ivLogo).setImageResource(R.color.transparente)
            Picasso.get().cancelRequest(item.findViewById(R.id.ivLogo) as ImageView)
            // With a logo URL, the logo is loaded (transparent on error) and the name text hidden;
            // an empty URL hides the image and shows the contact name instead.
            if (expositor.logotipo != "") {
                Picasso
                        .get()
                        .load(expositor.logotipo)
                        .error(R.color.transparente)
                        .into(item.findViewById(R.id.ivLogo) as ImageView)

                item.findViewById<TextView>(R.id.tvExpo).visibility = View.GONE
            } else {
                item.findViewById<ImageView>(R.id.ivLogo).visibility = View.GONE
                item.findViewById<TextView>(R.id.tvExpo).text = expositor.nomeContato
            }

            // Screen width in dp, minus a fixed 58 dp, is halved and set as the card width. On a
            // 360 dp screen this gives 360 − 58 = 302, so each card is 151 dp, converted back to
            // pixels.
            val screenFullWidth = ClasseApoio(mcontext!!).pixelToDip(mcontext!!.resources.displayMetrics.widthPixels.toFloat())-14-14-23-7
            val width = (screenFullWidth)/2

            val constraintLayout = item.findViewById<ConstraintLayout>(R.id.layoutcontentEF)
            val params = constraintLayout.layoutParams as ViewGroup.MarginLayoutParams
            params.width = ClasseApoio(mcontext!!).dipToPixels(width).toInt()
            constraintLayout.layoutParams = params




            container.addView(item)
            item.tag = position
            item.setOnClickListener(this)
            return item
        }
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any){
            (container as ViewPager).removeView(obj as View)}
        /**
         * Opens details for the tapped exhibitor, clearing the bar title on the singleton and
         * asking the details screen to hide the bottom bar.
         */
        override fun onClick(v: View) {
            MeuSingleton.instance.tituloBarra = ""


            val bundle = Bundle()
            bundle.putBoolean("mostrarBarraInferior", false)
            bundle.putParcelable("expo", listaExpFav!![v.tag as Int])

            val fragment = ExpositoresDetalhesFragment()
            fragment.arguments = bundle

            activity!!.supportFragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit()
        }
    }

    /**
     * Pages the notes in listaNotas with the same 48% page width and card sizing as the exhibitor
     * pager; the page tag is the note's index.
     */
    inner class PagerMinhasAnotacoesAdapter : PagerAdapter(), View.OnClickListener {
        private var mLayoutInflater: LayoutInflater


        init { mLayoutInflater = mcontext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater }
        override fun getItemPosition(obj: Any) = POSITION_NONE
        override fun getCount() = listaNotas.size
        override fun isViewFromObject(view: View, obj: Any) = view == obj
        override fun getPageWidth(position: Int): Float {
            return 0.48f
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = mLayoutInflater.inflate(R.layout.usuario_minhasanotacoes_item, container, false)
            val nota = listaNotas[position]

            item.findViewById<TextView>(R.id.tvDataNota).text = nota.data
            item.findViewById<TextView>(R.id.tvTipoNota).text = nota.tipo
            item.findViewById<TextView>(R.id.tvNota).text = nota.texto

            // The type label is hidden when the note has no type, so the text sits without a gap.
            item.findViewById<TextView>(R.id.tvTipoNota).visibility = if (item.findViewById<TextView>(R.id.tvTipoNota).text.isEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }

            val screenFullWidth = ClasseApoio(mcontext!!).pixelToDip(mcontext!!.resources.displayMetrics.widthPixels.toFloat())-14-14-23-7
            val width = (screenFullWidth)/2

            val constraintLayout = item.findViewById<ConstraintLayout>(R.id.layoutcontent)
            val params = constraintLayout.layoutParams as ViewGroup.MarginLayoutParams
            params.width = ClasseApoio(mcontext!!).dipToPixels(width).toInt()
            item.findViewById<ConstraintLayout>(R.id.layoutcontent).layoutParams = params




            container.addView(item)
            item.tag = position
            item.setOnClickListener(this)
            return item
        }
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = (container as ViewPager).removeView(obj as View)
        /**
         * Opens the editor on the tapped note, using the same fragment tag and back-stack name as
         * a new note.
         */
        override fun onClick(v: View) {
            MeuSingleton.instance.tituloBarra = ""


            val bundle = Bundle()
            bundle.putParcelable("nota", listaNotas[v.tag as Int])

            val fragment = NotasEscreverFragment()
            fragment.arguments = bundle

            activity!!.supportFragmentManager.beginTransaction().replace(R.id.frame_container, fragment, "notas_escrever").addToBackStack("notas_escrever").commit()
        }
    }

    /**
     * Loads every stored note off the main thread; the fragment keeps at most ten of them.
     */
    private inner class TarefaSQLiteNotas : AsyncTask<Void, Void, ArrayList<Nota>>() {


        override fun doInBackground(vararg coisas: Void): ArrayList<Nota> {
            return DBAdapter(mcontext!!).buscarTodasNotas()
        }

        /**
         * On the main thread, rebuilds listaNotas from at most ten notes and, only if any remain,
         * swaps the empty panel for the pager with a new adapter. With no notes, the empty panel
         * from setarTela stays.
         */
        override fun onPostExecute(listatemp: ArrayList<Nota>) {
            listaNotas = ArrayList()
            montarListaNotas(listatemp)
            if (listaNotas.isNotEmpty()) {

                viewanotacoes!!.findViewById<ConstraintLayout>(R.id.layoutMinhasAnotacoes).visibility = View.VISIBLE
                viewanotacoes!!.findViewById<ConstraintLayout>(R.id.layoutSemAnotacoes).visibility = View.GONE


                viewanotacoes!!.findViewById<ViewPager>(R.id.viewPagerNotas).adapter = PagerMinhasAnotacoesAdapter()
            }
        }
    }

    /**
     * Loads favourite exhibitors in the background and keeps the newest ten for the pager, while
     * recording the full count for the header.
     */
    private inner class TarefaSQLiteExpositores : AsyncTask<Void, Void, ArrayList<Expositor>>() {
        private var total: Int = 0

        override fun doInBackground(vararg coisas: Void): ArrayList<Expositor> {
            val listatemp = DBAdapter(mcontext!!).listarTodosExpositoresFavoritados()
            // The list is reversed so the newest favourites come first; only the first 10 are
            // returned.
            listatemp.reverse()
            // total is taken before trimming, so 25 favourites show 25 in the header even though
            // only ten pages exist.
            total = listatemp.size

            var i = 0
            val listaExpositores = ArrayList<Expositor>()
            for (expositor in listatemp) {

                listaExpositores.add(expositor)

                i++
                if (i == 10)
                    break
            }

            return listaExpositores
        }

        override fun onPostExecute(listatemp: ArrayList<Expositor>) {
            listaExpFav = listatemp
            if (listaExpFav!!.isNotEmpty()) {
                // The text switches to +999 only above 1000: a total of 1000 shows 1000, and 1001
                // shows +999. With no favourites the header counter is left as the layout sets it.
                val numero = if (total > 1000)
                    "+999"
                else
                    total.toString()

                (viewusuario!!.findViewById(R.id.tvnumeroexpfav) as TextView).text = numero


                viewexpfavoritos!!.findViewById<ConstraintLayout>(R.id.layoutExpFavoritos).visibility = View.VISIBLE
                viewexpfavoritos!!.findViewById<ConstraintLayout>(R.id.layoutSemExpFavoritos).visibility = View.GONE


                // A new adapter is attached on every run, so the pager shows the current
                // listaExpFav.
                val viewPagerTemp = PagerExpFavoritosAdapter()
                viewexpfavoritos!!.findViewById<ViewPager>(R.id.viewPagerEF).adapter = viewPagerTemp

            }

        }
    }

    /**
     * Computes the favourite-activity rows and the header count. In the background it parses the
     * stored program, collects distinct favourite entries, picks which ones to show by date and
     * trims them; onPostExecute rebuilds the rows. It writes the fragment fields programacao and
     * listaFavAtividades from the worker thread, and setPalestraItem reruns it after a favourite
     * is removed.
     */
    inner class TarefaSQLitePrograma : AsyncTask<Void, Void, ArrayList<Programa>>() {
        val evento: UsuarioMeuEvento get() = this@UsuarioMeuEvento
        private var numero: Int = 0

        override fun doInBackground(vararg coisas: Void): ArrayList<Programa> {
            listaFavAtividades = ArrayList()
            val atividadesJaVerificadas = ArrayList<String>()
            // Program JSON is read under the key Programacao, and when entries come back the
            // second one is parsed as the program list; with nothing returned, programacao keeps
            // its previous content.
            val programacaoList = datasource!!.buscarJson("Programacao")
            if (programacaoList.isNotEmpty()) {
                programacao = objectMapper.readValue(programacaoList[1], object : TypeReference<List<Programa>>() {}) as ArrayList<Programa>
            }

            // An entry is kept when it is a favourite, its id has not been taken yet, and its
            // subtitle is empty or equal to its title. Only kept entries record their id, so a
            // later entry with the same id and a matching subtitle can still be added.
            for (programa in programacao) {

                if ( (DBAdapter(mcontext!!)).atividadeEhFavorita(programa.id!!)) {
                    if ( !atividadesJaVerificadas.contains(programa.id!!)) {
                        if (programa.subtitulo!!.isEmpty() || programa.subtitulo == programa.titulo!!) {
                            atividadesJaVerificadas.add(programa.id!!)
                            listaFavAtividades!!.add(programa)
                        }
                    }
                }
            }

            // fora do mês do evento (ou antes/depois dos seus dias) não filtra por data
            var evento = true
            if (programacao.isNotEmpty()) {
                val calendar = Calendar.getInstance(TimeZone.getDefault())
                val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
                val currentMonth = calendar.get(Calendar.MONTH)

                // Calendar.MONTH is zero-based, so 8 is September. Date filtering is on only in
                // that month, from the day of the first program entry in list order through the
                // day of the last. With entries on days 10 to 12, evento is false on the 9th or
                // 13th and true on the 11th; in any other month it is false.
                evento = if (currentMonth in 8..8) {
                    !(currentDay < programacao[0].dia!!.toInt() && currentMonth == 8) && !(currentDay > programacao.last().dia!!.toInt())
                } else {
                    false
                }
            }

            var filtroPorHoje = ArrayList<Programa>()
            var filtroPorDataeHora = ArrayList<Programa>()

            listaFavAtividades!!.forEach {

                // While evento holds, each favourite may land in either or both lists: those
                // passing dataAtualIgualOuAntes for the rows, and those dated today for the header
                // count.
                if ( ClasseApoio(mcontext!!).dataAtualIgualOuAntes(it) && evento) {
                    filtroPorDataeHora.add(it)
                }

                if (ClasseApoio(mcontext!!).isToday(it) && evento) {
                    filtroPorHoje.add(it)

                }

            }

            // Outside the event window every favourite counts toward the header number; inside it,
            // only today's favourites count.
            if (!evento) filtroPorHoje = listaFavAtividades!!

            numero = filtroPorHoje.size

            // If nothing passes the date filter, which includes whenever evento is false, all
            // favourites are used, so the rows are non-empty whenever any favourite exists.
            if (filtroPorDataeHora.size == 0) filtroPorDataeHora = listaFavAtividades!!

            // Ordered by mesAno, then dia, then horario, each compared as a string.
            filtroPorDataeHora.sortWith(compareBy<Programa>({ it.mesAno }, { it.dia }, { it.horario }))

            // no máximo 2 dias e 2 atividades por dia
            val listaDias = ArrayList<String>()
            var counterDias = 0
            var counterMaxProgramas = 0

            val filtroPorDataeHoraeQuantidade = ArrayList<Programa>()
            // counterDias counts distinct days while fewer than two have been seen, and each newly
            // counted day resets the per-day counter. Sorted input A, B, C on one day and D on the
            // next gives: A opens day 1 and is added, B is added, C is skipped at two, D opens day
            // 2 and is added, leaving A, B, D.
            filtroPorDataeHora.forEach {
                val myData = it.dia + "/" + it.mesAno
                if (counterDias < 2 && !listaDias.contains(myData)) {
                    listaDias.add(myData)
                    counterDias ++
                    counterMaxProgramas = 0
                }

                if (counterMaxProgramas < 2) {
                    filtroPorDataeHoraeQuantidade.add(it)
                    counterMaxProgramas++
                }

            }

            return filtroPorDataeHoraeQuantidade
        }

        /**
         * Replaces the trimmed list and, if it is non-empty, shows the section, writes the header
         * count and rebuilds one programa_item row per entry. Each row's tag and posicao are its
         * index in listaTabelaPrgFav. With an empty result nothing changes, so the empty panel set
         * by the caller stays.
         */
        override fun onPostExecute(listatemp: ArrayList<Programa>) {
            listaTabelaPrgFav = listatemp
            if (listaTabelaPrgFav.isNotEmpty()) {

                viewativfavoritas!!.findViewById<ConstraintLayout>(R.id.layoutAtivFavoritas).visibility = View.VISIBLE
                viewativfavoritas!!.findViewById<ConstraintLayout>(R.id.layoutSemAtivFavoritas).visibility = View.GONE

                val numero = if (this.numero > 1000) "+999" else this.numero.toString()

                (viewusuario!!.findViewById(R.id.tvnumeroativfav) as TextView).text = numero

                viewativfavoritas!!.findViewById<LinearLayout>(R.id.layoutVerticalAF).removeAllViews()
                var i = 0

                listaTabelaPrgFav.forEach {
                    val itemAF = View.inflate(mcontext, R.layout.programa_item, null) as ConstraintLayout
                    itemAF.tag = i
                    // The like button is hidden on these rows; favouriting goes through the
                    // remember icon wired in setPalestraItem.
                    itemAF.findViewById<ConstraintLayout>(R.id.layoutBotaoCurtir).visibility = View.GONE
                    viewativfavoritas!!.findViewById<LinearLayout>(R.id.layoutVerticalAF).addView(itemAF)
                    setPalestraItem(itemAF, it, i)
                    // Tapping any row opens the full favourite table with listaFavAtividades, not
                    // the row's own activity.
                    itemAF.setOnClickListener {
                        MeuSingleton.instance.tituloBarra = mcontext!!.resources.getString(R.string.Meueventotitulo)
                        val bundle = Bundle()
                        bundle.putBoolean("meuevento", true)
                        bundle.putParcelableArrayList("programasfavoritos", listaFavAtividades)
                        ClasseApoio(mcontext!!).irFragment(TabelaVerMaisFragment(), bundle)
                    }
                    i++
                }



            }

        }
    }

    /**
     * Loads the favourite visitors in the background; onPostExecute sets the connection counter
     * and shows up to five of them at random.
     */
    inner class TarefaSQLiteUsuario : AsyncTask<Void, Void, ArrayList<Usuario>>() {
        val evento: UsuarioMeuEvento get() = this@UsuarioMeuEvento


        override fun doInBackground(vararg coisas: Void): ArrayList<Usuario> {
            return DBAdapter(mcontext!!).listarTodosVisitantesFavoritados()
        }

        override fun onPostExecute(result: ArrayList<Usuario>) {


            // The counter is written even when the list is empty, showing 0; above 1000 it reads
            // +999.
            val textotemp = if (result.size > 1000) "+999" else result.size.toString()

            (viewusuario!!.findViewById(R.id.tvnumeroconexoes) as TextView).text = textotemp

            if (result.isNotEmpty()) {

                viewListaConexoesMinhas!!.findViewById<ConstraintLayout>(R.id.layoutMinhasConexoesVerTodas).visibility = View.VISIBLE
                viewListaConexoesMinhas!!.findViewById<ConstraintLayout>(R.id.layoutSemConexoes).visibility = View.INVISIBLE

                // até 5 conexões sorteadas sem repetição
                val listavisitantefav = ArrayList<Usuario>()
                val listaRandomsVisitantes = ArrayList<Int>()
                // Picks min(size, 5) distinct random indices, redrawing any index already used.
                // With three favourites all three appear, in random order; with twenty, five
                // distinct ones are shown.
                for (i in 0 until (if (result.size > 4) 5 else result.size)) {
                    var numRandom : Int
                    do  {
                        numRandom = Random().nextInt(result.size)
                    } while (listaRandomsVisitantes.contains(numRandom))
                    listavisitantefav.add(result[numRandom])
                    listaRandomsVisitantes.add(numRandom)
                }


                val mListViewAdapterCustom = UsuariosAdapter(mcontext!!, listavisitantefav, 0, true)
                viewListaConexoesMinhas!!.findViewById<ListViewCustom>(R.id.listViewTabelaM).adapter = mListViewAdapterCustom
                mListViewAdapterCustom.setListener(MeuEventoUsuariosDelegate(this))
                viewListaConexoesMinhas!!.findViewById<ListViewCustom>(R.id.listViewTabelaM).isFocusable = true

                // Tapping a row stores that visitor in usuarioSelecionado and opens the
                // connections screen on tab 0, the same target as tag 1.
                viewListaConexoesMinhas!!.findViewById<ListViewCustom>(R.id.listViewTabelaM).onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                    usuarioSelecionado = listavisitantefav[position]
                    val bundle = Bundle()
                    bundle.putInt("tabconexões", 0)
                    MeuSingleton.instance.clicouTabConexoes = "0"
                    ClasseApoio(mcontext!!).irFragment(UsuarioConexoes(), bundle)
                }



            }
        }
    }



    /**
     * Fills one favourite-activity row: colour bar, favourite icon with its toggle, title, room,
     * type, time and, on the first row of each day, a section title. posicao must be the row's
     * index in listaTabelaPrgFav, because both the toggle and the previous-day comparison read
     * that list by it.
     */
    fun setPalestraItem(itemAF: ConstraintLayout, programa: Programa, posicao: Int) {

        // An empty colour falls back to a grey, and a missing hash is prefixed, so ff0000 becomes
        // #ff0000 before Color.parseColor.
        val cor = if (programa.cor!!.isNotEmpty()) programa.cor else "#c5c5c5"

        val myColor = if (!cor!!.contains("#")) "#$cor" else cor

        itemAF.findViewById<View>(R.id.viewCor).setBackgroundColor(Color.parseColor(myColor))


        val dbAdapter = DBAdapter(mcontext!!)
        val adiciouraFavoritoBlack = dbAdapter.atividadeEhFavorita(programa.id!!)
        itemAF.findViewById<ImageView>(R.id.ivLembrar).isSelected = adiciouraFavoritoBlack
        itemAF.findViewById<ImageView>(R.id.ivLembrar).tag = posicao
        // The toggle re-reads the full program from storage, then toggles every entry of the same
        // activity, matched by title, time, day and room, handling each id once.
        itemAF.findViewById<ImageView>(R.id.ivLembrar).setOnClickListener { ivFavoritoAtividadeTabelaprogramacao ->
            val programaSelecionado = listaTabelaPrgFav[ivFavoritoAtividadeTabelaprogramacao.tag as Int]
            var programacaoList = ArrayList<Programa>()
            val programacaoStringList = dbAdapter.buscarJson("Programacao")
            if (programacaoStringList.isNotEmpty()) {
                programacaoList = objectMapper.readValue(programacaoStringList[1], object : TypeReference<List<Programa>>() {}) as ArrayList<Programa>
            }

            // alterna o favorito em todas as entradas da mesma atividade
            val listaPorID = ArrayList<String>()
            // The selected entry's state before the loop decides the target: only entries still in
            // that state are toggled, so afterwards all matching entries share the new state. With
            // three matches, two favourite and one not, tapping a favourite unmarks the two and
            // leaves the third.
            val desmarqueiID = dbAdapter.atividadeEhFavorita(programaSelecionado.id!!)
            for (programa1 in programacaoList) {
                if (programa1.titulo == programaSelecionado.titulo
                        && programa1.horario == programaSelecionado.horario
                        && programa1.dia == programaSelecionado.dia
                        && programa1.sala == programaSelecionado.sala) {

                    if (! listaPorID.contains(programa1.id)) {
                        if (desmarqueiID == dbAdapter.atividadeEhFavorita(programa1.id!!)) {
                            dbAdapter.clicouAtividadeFavoritar(programa1.id!!)
                            // A calendar event is added or removed for each toggled entry when the
                            // selected entry has no subtitle or, if it has one, for every matching
                            // entry except the selected one; the action follows that entry's new
                            // state.
                            if ((programaSelecionado.subtitulo!!.isNotEmpty() && programa1.id != programaSelecionado.id) || programaSelecionado.subtitulo!!.isEmpty()) {
                                val acao = if (dbAdapter.atividadeEhFavorita(programa1.id!!)) "adicionar evento" else "remover evento"
                                programaSelecionado.criarOuRemoverEventoCalendario(acao, activity!!, mcontext!!, programa1)
                            }
                        }
                        listaPorID.add(programa1.id!!)
                    }

                }
            }


            MeuSingleton.instance.exibiuMsgCalendario = false

            ivFavoritoAtividadeTabelaprogramacao.isSelected = dbAdapter.atividadeEhFavorita(programaSelecionado.id!!)
            MeuSingleton.instance.appFoiParaBackgroundPermissao = false


            // Only unmarking rebuilds the section: the list is emptied, the empty panel shown, and
            // a fresh TarefaSQLitePrograma restores rows if favourites remain. Marking again only
            // updates the icon.
            if (! ivFavoritoAtividadeTabelaprogramacao.isSelected) {
                // popular lista
                listaTabelaPrgFav = ArrayList()
                TarefaSQLitePrograma().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

                if (listaTabelaPrgFav.isEmpty()) {
                    setViewSemAtivFavoritos()
                }

            }

        }

        itemAF.findViewById<TextView>(R.id.tvpalestra).text = programa.titulo

        itemAF.findViewById<TextView>(R.id.tvSala).text = programa.sala
        itemAF.findViewById<TextView>(R.id.tvSala).visibility = if (programa.sala!!.isEmpty()) View.INVISIBLE else View.VISIBLE
        itemAF.findViewById<ImageView>(R.id.icSala).visibility = if (programa.sala!!.isEmpty()) View.INVISIBLE else View.VISIBLE

        itemAF.findViewById<TextView>(R.id.tvAtividade).text = programa.tipoatividade
        itemAF.findViewById<TextView>(R.id.tvAtividade).visibility = if (programa.tipoatividade!!.isEmpty()) View.INVISIBLE else View.VISIBLE
        itemAF.findViewById<ImageView>(R.id.icAtividade).visibility = if (programa.tipoatividade!!.isEmpty()) View.INVISIBLE else View.VISIBLE

        // Spaces in the time text become line breaks, so each part of the time range sits on its
        // own line.
        itemAF.findViewById<TextView>(R.id.tvHorario).text = programa.horario!!.replace(" ", "\n")

        val pattern = "dd/MM/yyyy"
        // Portuguese locales show day first; all others show month first.
        val defaultPattern = if (Locale.getDefault().language.contains("pt")) "dd/MM/yyyy" else "MM/dd/yyyy"
        val simpleDateFormat1 = SimpleDateFormat(defaultPattern, Locale.getDefault())
        val simpleDateFormat = SimpleDateFormat(pattern, Locale.getDefault())
        // dia and mesAno are joined and parsed with dd/MM/yyyy, so mesAno is read as MM/yyyy; the
        // result is reformatted in the locale pattern for display and for comparison with the
        // previous row.
        val date1 = simpleDateFormat.parse("${programa.dia}/${programa.mesAno}")
        val dataPrimeira = simpleDateFormat1.format(date1)

        // título de seção só no primeiro item de cada dia
        if (posicao == 0) {
            val todayDate = simpleDateFormat.parse(simpleDateFormat.format(Date()))
            val myDate = simpleDateFormat.parse("${programa.dia}/${programa.mesAno}")
            itemAF.findViewById<TextView>(R.id.tvsecao).text = setarTituloSecao(todayDate, myDate, dataPrimeira)
            itemAF.findViewById<TextView>(R.id.tvsecao).visibility = View.VISIBLE
            itemAF.findViewById<View>(R.id.viewtop).visibility = View.GONE
        }
        else {
            val programaAnterior = listaTabelaPrgFav[posicao - 1]
            val dataAnterior = simpleDateFormat.parse("${programaAnterior.dia}/${programaAnterior.mesAno}")
            val dataAnteriorString = simpleDateFormat1.format(dataAnterior)
            // A section title appears only when this row's formatted date differs from the
            // previous row's, and the top divider is hidden whenever a title is shown.
            if (dataAnteriorString != dataPrimeira) {
                val todayDate = simpleDateFormat.parse(simpleDateFormat.format(Date()))
                val myDate = simpleDateFormat.parse("${programa.dia}/${programa.mesAno}")
                itemAF.findViewById<TextView>(R.id.tvsecao).text = setarTituloSecao(todayDate, myDate, dataPrimeira)
                itemAF.findViewById<TextView>(R.id.tvsecao).visibility = View.VISIBLE
                itemAF.findViewById<View>(R.id.viewtop).visibility = View.GONE
            }
            else {
                itemAF.findViewById<TextView>(R.id.tvsecao).visibility = View.GONE
            }

        }


    }

    /**
     * Chooses the section label: the uppercase R.string.Hoje text when myDate is today, the
     * uppercase R.string.Amanhã text when it is tomorrow, otherwise the preformatted date. Today
     * and tomorrow are formatted and parsed back with dd/MM/yyyy to drop the time of day, so they
     * compare equal to the midnight-parsed myDate.
     */
    private fun setarTituloSecao(todayDate: Date, myDate: Date, primeiraData: String) =
        when {
            todayDate == myDate -> mcontext!!.resources.getString(R.string.Hoje).uppercase(Locale.getDefault())
            else -> {
                val calendar = Calendar.getInstance(TimeZone.getDefault())
                calendar.add(Calendar.DAY_OF_YEAR, 1)
                val simpleDateformat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                val date =  simpleDateformat.parse(simpleDateformat.format(calendar.time))
                when {
                    date == myDate -> mcontext!!.resources.getString(R.string.Amanhã).uppercase(Locale.getDefault())
                    else -> primeiraData
                }
            }
        }

    companion object {
        /**
         * Request code handled in onRequestPermissionsResult; checkPermissions forwards whatever
         * id its caller passes.
         */
        private const val REQUEST_ID_MULTIPLE_PERMISSIONS = 42


    }
}
