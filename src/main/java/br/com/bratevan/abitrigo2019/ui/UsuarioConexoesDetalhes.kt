/*
 * Shows the detail screen for one connection, a Usuario passed in the fragment arguments. It fills
 * the header, the contact rows and the action buttons, then routes taps to saving the contact,
 * sending email, favoriting, opening the site or calling. onCreateView reads the arguments, sets
 * up the host activity, registers a one-shot layout listener and calls setInfosDoUsuario, which
 * binds the views and makes this fragment their click listener. Saving and calling go through
 * checkPermissions, whose request codes 100 and 101 are matched again in
 * onRequestPermissionsResult. Removing a favorite while opened from tab 0 leaves a marker in
 * MeuSingleton.
 */
package br.com.bratevan.abitrigo2019.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.AlertDialogSimples
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

class UsuarioConexoesDetalhes : Fragment(), View.OnClickListener {
    private var aP: AtividadePrincipal? = null
    private var mcontext: Context? = null
    /**
     * The user being shown, set from the "user" argument in onCreateView. Every later method
     * dereferences it with !!, so the fragment must always be opened with that argument.
     */
    private var usuarioSelecionado: Usuario? = null
    private var fotopadrao: Drawable? = null
    /**
     * Created on each onCreateView and used to read the favorite state and to write it when it
     * changes.
     */
    private var datasourse: DBAdapter? = null
    /**
     * The connections tab this screen was opened from; only 0 leads to the singleton notice in
     * onClick.
     */
    private var tabPosicao: Int = 0

    /**
     * Assigned first in onCreateView, so setInfosDoUsuario and onClick must only run after the
     * view exists.
     */
    private lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView =  inflater.inflate(R.layout.usuario_conexoes_detalhes_fragment, container, false)

        mcontext = activity

        fotopadrao = VerificaDrawable().getDrawable(mcontext!!, R.drawable.foto_padrao)
        datasourse = DBAdapter(mcontext!!)
        // Throws ClassCastException if the host is another Activity type, because the nullable
        // cast still checks the type.
        aP = activity as AtividadePrincipal?

        aP!!.mDrawerToggle!!.isDrawerIndicatorEnabled = false // Bot'ao do Drawer some

        // This title is also passed on to WebFragment as "controladora" when the site row is
        // tapped.
        aP!!.title = mcontext!!.resources.getString(R.string.Conexões)

        // Without this, onPrepareOptionsMenu is not called and the activity's menu items would
        // stay visible.
        setHasOptionsMenu(true)

        // The keys must match the ones the opening screen puts in the Bundle. A missing "user"
        // fails later at the first !!, and a missing "tabposição" reads as 0.
        usuarioSelecionado = arguments!!.getParcelable("user")
        tabPosicao = arguments!!.getInt("tabposição")

        // The screen name joins the translated title and the user's name, so each profile is
        // logged as its own screen.
        FirebaseAnalytics.getInstance(mcontext!!).setCurrentScreen(activity as AtividadePrincipal, "${mcontext!!.resources.getString(R.string.Conexões)}: ${usuarioSelecionado!!.nome}", "atividadeprincipal")


        // Coloca na viewAzul uma margem inferior negativa de metade da altura do layout dos botões
        // (Salvar na agenda, Enviar mensagem e Favoritar), para que ele desça a sua metade
        val layoutBtns = rootView!!.findViewById<LinearLayout>(R.id.layoutBtns)
        // The height is only known after layout; read earlier, it would be 0. For example, buttons
        // 120 px tall give the blue view a bottom margin of -60.
        layoutBtns.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val layoutBtns = rootView!!.findViewById<LinearLayout>(R.id.layoutBtns)
                val alturalayoutBtns = layoutBtns.height

                val viewAzul = rootView!!.findViewById<View>(R.id.viewAzul)
                val viewAzulParams = viewAzul.layoutParams as ViewGroup.MarginLayoutParams
                viewAzulParams.setMargins(0, 0, 0, -alturalayoutBtns/2)

                rootView!!.findViewById<View>(R.id.viewAzul).layoutParams = viewAzulParams

                // Setting layoutParams requests another layout, so without this removal the
                // listener would run again on every pass.
                rootView!!.findViewById<LinearLayout>(R.id.layoutBtns).viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })



        setInfosDoUsuario()

        return rootView
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Clears every item the activity added, so this screen shows no options menu.
        menu.clear()
    }

    fun setInfosDoUsuario() {
        // Recolors the layer with id shape using the user's corLabel; Color.parseColor throws
        // IllegalArgumentException if the string is not a valid color such as "#1E88E5".
        val d = ContextCompat.getDrawable(mcontext!!, R.drawable.borda_arredondada_azul_50) as LayerDrawable
        val shape = d.findDrawableByLayerId(R.id.shape) as GradientDrawable
        shape.setColor(Color.parseColor(usuarioSelecionado!!.corLabel))

        rootView!!.findViewById<TextView>(R.id.tvIniciaisNome).background = d

        // O "trim" APAGA OS ESPA'OS DAS DUAS PONTAS SE EXISTIREM. Sem o trim, um espa'o extra seria contado como mais uma palavra
        val nome = usuarioSelecionado!!.nome!!.trim().split(" ")
        var primeiraLetraNome = ""
        // Initials come from the first and last word. "Maria da Silva" gives "MS" and "Ana" gives
        // "A". The name must not be blank or contain doubled inner spaces, since first() throws on
        // an empty word.
        if(nome.size > 1) {
            primeiraLetraNome = nome[0].first().toString() + nome[nome.lastIndex].first().toString()
        } else {
            primeiraLetraNome = nome[0].first().toString()
        }

        rootView!!.findViewById<TextView>(R.id.tvIniciaisNome).text = primeiraLetraNome


        // NO_CACHE skips Picasso's memory cache for both reading and writing, so the photo is
        // fetched again each time. INVISIBLE keeps the view's space in the layout.
        if(usuarioSelecionado!!.foto!!.length > 0) {
            rootView!!.findViewById<ShapedImageView>(R.id.ivFoto).visibility = View.VISIBLE
            Picasso.get()
                    .load(usuarioSelecionado!!.foto)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(rootView!!.findViewById<ShapedImageView>(R.id.ivFoto))
        } else {
            rootView!!.findViewById<ShapedImageView>(R.id.ivFoto).visibility = View.INVISIBLE
        }

        rootView!!.findViewById<TextView>(R.id.tvnome).text = usuarioSelecionado!!.nome

        // Each optional field uses the same rule: an empty string hides its row with GONE. The !!
        // means the field must be non-null, even if it is empty.
        rootView!!.findViewById<TextView>(R.id.tvcargo).visibility = if(usuarioSelecionado!!.cargo!!.length == 0) View.GONE else View.VISIBLE
        rootView!!.findViewById<TextView>(R.id.tvcargo).text = usuarioSelecionado!!.cargo

        rootView!!.findViewById<TextView>(R.id.tvempresa).visibility = if(usuarioSelecionado!!.empresa!!.length == 0) View.GONE else View.VISIBLE
        rootView!!.findViewById<TextView>(R.id.tvempresa).text = usuarioSelecionado!!.empresa

        rootView!!.findViewById<LinearLayout>(R.id.layoutInfos).visibility = if(usuarioSelecionado!!.infosadicionais!!.length == 0) View.GONE else View.VISIBLE
        rootView!!.findViewById<TextView>(R.id.tvinfosadicionais).text = usuarioSelecionado!!.infosadicionais

        rootView!!.findViewById<TextView>(R.id.tvEmail).text = usuarioSelecionado!!.emaillogin
        // The email row is always visible and tappable, unlike the optional rows.
        rootView!!.findViewById<RelativeLayout>(R.id.layoutEmail).setOnClickListener(this)

        rootView!!.findViewById<RelativeLayout>(R.id.layoutTelefone).visibility = if(usuarioSelecionado!!.telefone!!.length == 0) View.GONE else View.VISIBLE
        rootView!!.findViewById<TextView>(R.id.tvtelefone).text = usuarioSelecionado!!.telefone
        rootView!!.findViewById<RelativeLayout>(R.id.layoutTelefone).setOnClickListener(this)

        rootView!!.findViewById<RelativeLayout>(R.id.layoutSite).visibility = if(usuarioSelecionado!!.site!!.length == 0) View.GONE else View.VISIBLE
        rootView!!.findViewById<TextView>(R.id.tvsite).text = usuarioSelecionado!!.site
        rootView!!.findViewById<RelativeLayout>(R.id.layoutSite).setOnClickListener(this)


        rootView!!.findViewById<LinearLayout>(R.id.layoutCidade).visibility = if(usuarioSelecionado!!.cidade!!.length == 0) View.GONE else View.VISIBLE
        rootView!!.findViewById<TextView>(R.id.tvcidade).text = usuarioSelecionado!!.cidade

        rootView!!.findViewById<LinearLayout>(R.id.layoutPais).visibility = if(usuarioSelecionado!!.pais!!.length == 0) View.GONE else View.VISIBLE
        rootView!!.findViewById<TextView>(R.id.tvpais).text = usuarioSelecionado!!.pais

        rootView!!.findViewById<ImageButton>(R.id.btagenda).setOnClickListener(this)
        rootView!!.findViewById<ImageButton>(R.id.btmsg).setOnClickListener(this)

        rootView!!.findViewById<ImageButton>(R.id.btfavoritar).setOnClickListener(this)

        // The star's selected state mirrors the local database at bind time; onClick then keeps it
        // in sync.
        rootView!!.findViewById<ImageButton>(R.id.btfavoritar).isSelected = datasourse!!.visitanteEhFavorito(usuarioSelecionado!!.id!!)
    }

    override fun onClick(v: View?) {
        if(v is ImageButton) {
            // Any ImageButton gets ClasseApoio's click treatment before the action below is
            // chosen.
            ClasseApoio(context).customizarCliqueDoBotao(v)
        }

        // Finds the tapped view by comparing it with the views looked up again from rootView.
        if (v == rootView!!.findViewById<ImageButton>(R.id.btagenda)) {
            var permissions: Array<String> = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Code 100 means save the contact, so telefone is not used on this path.
                checkPermissions(telefone = "", callbackId = 100, permissionsId = *permissions)
            } else {
                ClasseApoio(context).salvarContato(usuarioSelecionado!!)
            }

        } else if (v == rootView!!.findViewById<ImageButton>(R.id.btmsg) || v == rootView!!.findViewById<RelativeLayout>(R.id.layoutEmail)) {
            ClasseApoio(context).mandarEmailIntent(emailString = usuarioSelecionado!!.emaillogin!!)
        }
        else if (v == rootView!!.findViewById<ImageButton>(R.id.btfavoritar)) {
            // The return value becomes the new selected state; false means the user is no longer a
            // favorite.
            var clicouVisitanteFavoritar: Boolean = datasourse!!.clicouVisitanteFavoritar(usuarioSelecionado!!.id!!)
            v!!.isSelected = clicouVisitanteFavoritar

            if(clicouVisitanteFavoritar == false) {
                // Ao remover de "Meus Favoritos" (aba 0), avisa pelo singleton que a tela de Conexões foi alterada
                if(tabPosicao == 0) {
                    // Stored as text; the connections screen is expected to read it to refresh its
                    // favorites tab.
                    MeuSingleton.getInstance().voltouDeConexoesDetalhes = "$tabPosicao"
                }
            }
        }
        else if (v == rootView!!.findViewById<RelativeLayout>(R.id.layoutSite)) {
            val args = Bundle()
            args.putString("url", usuarioSelecionado!!.site)
            args.putString("controladora", aP!!.title.toString())

            val destination = WebFragment()
            destination.arguments = args

            val transaction = activity!!.supportFragmentManager.beginTransaction()
            // add, not replace, keeps this fragment underneath, so Back returns to it through the
            // back stack.
            transaction.add(R.id.frame_container, destination, "webview")
            transaction.addToBackStack(null)
            transaction.commit()
        }
        else if (v == rootView!!.findViewById<RelativeLayout>(R.id.layoutTelefone)) {
            // Removes whitespace, plus signs, parentheses and hyphens: "+55 (51) 3333-4444"
            // becomes "tel:555133334444".
            val telefone = "tel:" + usuarioSelecionado!!.telefone!!.replace("[\\s+()-]".toRegex(), "")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                checkPermissions(telefone = telefone, callbackId = 101, permissionsId = *arrayOf(Manifest.permission.CALL_PHONE))
            }
            else
            {
                ClasseApoio(context).fazerLigacao(telefone)
            }
        }
    }

    // Verifica as permissões; se faltar alguma, solicita-as, senão executa a ação do callbackId
    private fun checkPermissions(telefone: String, callbackId: Int, vararg permissionsId: String) {
        // Combines the checks with AND, so a single missing permission makes the whole set count
        // as missing.
        var permissoesConcedidas = true

        for (p in permissionsId) {
            permissoesConcedidas = permissoesConcedidas && (ContextCompat.checkSelfPermission(activity!!, p) == PermissionChecker.PERMISSION_GRANTED)
        }
        if (!permissoesConcedidas && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks for every listed permission, and the answer arrives in
            // onRequestPermissionsResult with the same callbackId.
            requestPermissions(permissionsId, callbackId)
        }
        else
        {
            // Every code other than 100 is treated as the phone call.
            if(callbackId == 100)
            {
                ClasseApoio(context).salvarContato(usuarioSelecionado!!)
            }
            else
            {
                ClasseApoio(context).fazerLigacao(telefone)
            }
        }
    }

    override fun onRequestPermissionsResult(callbackId: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (callbackId)
        {
            100 -> {
                // Only the first result decides, which is READ_CONTACTS from the array built in
                // onClick. An empty result, such as a cancelled request, shows the alert.
                if(grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED)
                {
                    ClasseApoio(context).salvarContato(usuarioSelecionado!!)
                }
                else {
                    AlertDialogSimples(activity, mcontext!!.resources.getString(R.string.Alerta), mcontext!!.resources.getString(R.string.O_aplicativo_não_tem_permissão_de_acesso_aos_contatos_))
                }
            }

            101 -> {
                // For calls, an empty result does nothing and shows no alert.
                if (grantResults.isNotEmpty())
                {
                    if(grantResults[0] == PERMISSION_GRANTED)
                    {
                        // Rebuilds the number in the same way as onClick, because the value given
                        // to checkPermissions is not kept anywhere.
                        val telefone = "tel:" + usuarioSelecionado!!.telefone!!.replace("[\\s+()-]".toRegex(), "")
                        ClasseApoio(context).fazerLigacao(telefone)
                    }
                    else
                    {
                        AlertDialogSimples(activity, resources.getString(R.string.Alerta), resources.getString(R.string.O_aplicativo_não_tem_permissão_para_fazer_ligação_))

                    }
                }
            }
        }
    }
}
