/*
 * Shows the questions asked about one programme and lets the logged-in user post a new one. On
 * creation the fragment reads the "programa" argument and starts TarefaBdPerguntas. That task
 * posts a fetch request on a thread pool, parses the JSON array it gets back into Pergunta
 * objects, sorts them newest first and passes them to setPerguntas, which shows either the
 * empty-state layout or one box per question. Posting goes through a full-screen popup whose send
 * button asks for confirmation, then runs the same task with the typed text; a "pergunta enviada"
 * reply closes the popup and starts a new fetch. The task reaches back into mcontext, rootView,
 * programa and mPopupWindow, so these must be set before it runs.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Pergunta
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.LineEditText
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import dmax.dialog.SpotsDialog

import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray

class PerguntasFragment : Fragment() {

    /**
     * Set once in onCreateView; every view lookup in the fragment and in TarefaBdPerguntas goes
     * through it with !!, so nothing may run before onCreateView.
     */
    private var rootView: View? = null
    lateinit var mcontext: Context
    /**
     * Left internal so TarefaBdPerguntas can reuse it when it starts the fetch that follows a
     * successful post.
     */
    internal var programa: Programa? = null
    private var aP: AtividadePrincipal? = null
    private var datasource: DBAdapter? = null
    /**
     * Holds the popup currently shown, or null. The close button, clicouBotaoVoltar and a
     * "pergunta enviada" reply all act on it.
     */
    private var mPopupWindow: PopupWindow? = null
    private var customViewPerguntar: View? = null


    /**
     * The order matters: mcontext is assigned before the task starts, because the task's
     * onPreExecute reads it. The fragment also needs non-null arguments and a host of type
     * AtividadePrincipal, or the !! and the cast throw.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.perguntas_fragment, container, false)
        setHasOptionsMenu(true)
        mcontext = activity!!
        datasource = DBAdapter(mcontext)
        aP = activity as AtividadePrincipal
        aP!!.mDrawerToggle!!.isDrawerIndicatorEnabled = false
        aP!!.setTitle(mcontext.resources.getString(R.string.PerguntasRespostas))
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(mcontext)
        mFirebaseAnalytics
                .setCurrentScreen(activity as AtividadePrincipal,
                        aP!!.title.toString(), "atividadeprincipal")
        // If the "programa" argument is absent, programa stays null and programa!! on the next
        // call throws.
        if (arguments!!.getParcelable<Parcelable>("programa") != null) {
            programa = arguments!!.getParcelable("programa")
        }
        // primeiraReq true means no progress dialog, and failures are written into
        // tvPrimeiraRequisicao rather than shown as a banner.
        val task = TarefaBdPerguntas(this, programa!!, "", true)
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        return rootView
    }

    /**
     * Runs on the main thread from the task's onPostExecute after the list has been sorted. Both
     * branches end by hiding the first-request message.
     */
    fun setPerguntas(lista: ArrayList<Pergunta>) {

        val drawable = ContextCompat.getDrawable(mcontext, R.drawable.borda_arredondada_25) as LayerDrawable

        val shape = drawable.findDrawableByLayerId(R.id.shape) as GradientDrawable

        shape.setColor(Color.parseColor("#f15243"))

        // With no questions, the empty-state layout and its own button replace the compose bar;
        // the button opens the same popup.
        if (lista.isEmpty()) {
            val layout = rootView!!.findViewById<ConstraintLayout>(R.id.layoutSemPerguntas)
            layout.visibility = View.VISIBLE

            rootView!!.findViewById<ConstraintLayout>(R.id.layoutEnviarPergunta).visibility = View.GONE
            rootView!!.findViewById<Button>(R.id.btEnviarPergunta1).background = drawable
            rootView!!.findViewById<Button>(R.id.btEnviarPergunta1).setOnClickListener {
                popupEnviarPergunta()
            }
        } else {

            val layout2 = rootView!!.findViewById<ConstraintLayout>(R.id.layoutSemPerguntas)
            layout2.visibility = View.GONE
            rootView!!.findViewById<ConstraintLayout>(R.id.layoutEnviarPergunta).visibility = View.VISIBLE

            val layout = rootView!!.findViewById<LinearLayout>(R.id.linearLayout)

            // Clearing first makes each refresh replace the boxes instead of adding to them.
            layout.removeAllViews()

            for (pergunta in lista) {
                setBoxPergunta(pergunta)
            }

            // Fills the compose bar with the logged-in user's photo or initials and makes the bar
            // open the popup.
            setarLayoutPerguntar(
                    rootView!!.findViewById(R.id.ivFotoP),
                    rootView!!.findViewById(R.id.tvIniciaisP),
                    rootView!!.findViewById(R.id.layoutEnviarPergunta))
        }

        val textView = rootView!!.findViewById<TextView>(R.id.tvPrimeiraRequisicao)
        textView.visibility = View.GONE

    }

    /**
     * Appends one inflated box to linearLayout, so the boxes keep the order of the sorted list,
     * newest at the top.
     */
    private fun setBoxPergunta(pergunta: Pergunta) {

        val boxFoto = View.inflate(mcontext, R.layout.boxdapergunta, null) as ConstraintLayout
        val layout = rootView!!.findViewById<LinearLayout>(R.id.linearLayout)
        layout.addView(boxFoto)

        // If no user in listaUsuarios matches id_visitante, cor stays "" and the drawable keeps
        // its own color.
        var cor: String? = ""

        // Linear search for the asker's label colour. listaUsuarios must be non-null, and a
        // matching user must have a non-null corLabel.
        for (usuario in MeuSingleton.getInstance().listaUsuarios!!) {
            if (usuario.id.equals(pergunta.id_visitante)) {
                cor = usuario.corLabel!!
                break
            }
        }

        // mutate() gives each box its own drawable state, so colouring one box's initials badge
        // leaves the others unchanged.
        val drawable = ContextCompat.getDrawable(mcontext, R.drawable.borda_arredondada_azul_50)?.mutate() as LayerDrawable
        val shape = drawable.findDrawableByLayerId(R.id.shape) as GradientDrawable

        // The colour must be a string Color.parseColor accepts, such as "#RRGGBB". Anything else
        // throws IllegalArgumentException.
        if (!cor.isNullOrEmpty()) {
            shape.setColor(Color.parseColor(cor))
        }

        boxFoto.findViewById<TextView>(R.id.tvIniciaisNome).background = drawable

        var nomeMaiusculo = ""

        // Initials come from the first and last space-separated words. "Ana Maria Souza" gives
        // "AS" and "Ana" gives "A". A blank name leaves an empty first word, so first() throws
        // NoSuchElementException.
        val nomeVisitante = pergunta.nomeUsuario!!.trim()
        val nomedoVisitante = nomeVisitante.split(" ")

        if (nomedoVisitante.size > 1) {
            nomeMaiusculo = nomedoVisitante[0].first().toString() +
                    nomedoVisitante[nomedoVisitante.lastIndex].first().toString()

        } else {
            nomeMaiusculo = nomedoVisitante[0].first().toString()
        }

        boxFoto.findViewById<TextView>(R.id.tvIniciaisNome).text = nomeMaiusculo

        // Any pending image request on this view is cancelled before a new load. The photo loads
        // with NO_CACHE, so it is fetched again on each refresh.
        Picasso.get().cancelRequest(boxFoto.findViewById(R.id.ivfoto) as ShapedImageView)

        if (pergunta.fotoUsuario!!.isNotEmpty()) {
            boxFoto.findViewById<ShapedImageView>(R.id.ivfoto).visibility = View.VISIBLE
            Picasso.get()
                    .load(pergunta.fotoUsuario)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(boxFoto.findViewById(R.id.ivfoto) as ShapedImageView)
        } else {
            // With no photo URL the image view is hidden, which leaves the initials badge visible.
            boxFoto.findViewById<ShapedImageView>(R.id.ivfoto).visibility = View.INVISIBLE
        }

        Picasso.get().cancelRequest(boxFoto.findViewById(R.id.ivfoto) as ShapedImageView)

        if (pergunta.fotoUsuario!!.isNotEmpty()) {
            Picasso.get()
                    .load(pergunta.fotoUsuario)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(boxFoto.findViewById(R.id.ivfoto) as ShapedImageView)
        } else {
            // The view was made INVISIBLE above, so this default photo is set but not displayed.
            boxFoto.findViewById<ShapedImageView>(R.id.ivfoto).setImageDrawable(VerificaDrawable().getDrawable(context, R.drawable.foto_padrao))
        }

        boxFoto.findViewById<TextView>(R.id.tvpergunta).text = pergunta.pergunta!!.trim()
        boxFoto.findViewById<TextView>(R.id.tvnome).text = pergunta.nomeUsuario

        val locale = Locale.getDefault()
        val language = locale.language
        // Portuguese locales get day-first output and all others month-first; both drop the
        // seconds.
        val datePattern = if (language.contains("pt"))
            "dd/MM/yyyy HH:mm"
        else
            "MM/dd/yyyy HH:mm"

        val fromUser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val myFormat = SimpleDateFormat(datePattern, Locale.getDefault())

        // pergunta.data must match "yyyy-MM-dd HH:mm:ss". Any other format throws ParseException
        // here, and this method does not catch it.
        val finalHour = fromUser.parse(pergunta.data)
        boxFoto.findViewById<TextView>(R.id.tvdata).text = myFormat.format(finalHour).toString()


    }

    /**
     * Returns false after closing an open popup and true when no popup was showing.
     */
    fun clicouBotaoVoltar(): Boolean {
        if (mPopupWindow != null && mPopupWindow!!.isShowing) {
            mPopupWindow!!.dismiss()
            mPopupWindow = null
            return false
        }
        return true
    }

    /**
     * Each call inflates a new popup view and replaces both customViewPerguntar and mPopupWindow.
     */
    private fun popupEnviarPergunta() {

        customViewPerguntar = View.inflate(mcontext,
                R.layout.programadetalhes_popupfazerpergunta, null)

        mPopupWindow = PopupWindow(customViewPerguntar,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)

        // A semi-transparent black fills the full-screen popup behind its content.
        val backgroundColor = Color.parseColor("#B3000000")

        mPopupWindow!!.setBackgroundDrawable(ColorDrawable(backgroundColor))
        mPopupWindow!!.showAtLocation(rootView!!.findViewById<ConstraintLayout>(R.id.layoutPF), Gravity.CENTER, 0, 0)


        //dim background
        val container: View
        // The view holding the popup's WindowManager.LayoutParams sits one level higher above API
        // 22, which is why the parent depth differs.
        if (Build.VERSION.SDK_INT > 22) {
            container = mPopupWindow!!.contentView.parent.parent as View
        } else {
            container = mPopupWindow!!.contentView.parent as View
        }
        val wm = mcontext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val p = container.layoutParams as WindowManager.LayoutParams
        // Plain assignment replaces every existing window flag with FLAG_DIM_BEHIND alone. The dim
        // takes effect only after updateViewLayout.
        p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        p.dimAmount = 0.3f
        wm.updateViewLayout(container, p)
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow!!.elevation = 5.0f
        }


        val text = customViewPerguntar!!.findViewById<LineEditText>(R.id.etPergunta)

        // Enables the send button only while the field holds at least one character.
        text.addTextChangedListener(GenericTextWatcher())

        customViewPerguntar!!.findViewById<Button>(R.id.btX).setOnClickListener {
            mPopupWindow!!.dismiss()
            mPopupWindow = null
        }


        // Sending needs confirmation. "Descartar" closes only the alert, so the popup and its text
        // stay. "Sim" runs the task with primeiraReq false, which shows a progress dialog.
        customViewPerguntar!!.findViewById<Button>(R.id.btEnviarPergunta2).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {

                val alertDialog = AlertDialog.Builder(mcontext)

                alertDialog.setMessage(mcontext.resources.getString(R.string.Desejaenviarsuaperguntaagora))
                        .setTitle(mcontext.resources.getString(R.string.Alerta))
                        .setIcon(android.R.drawable.ic_dialog_alert)

                        .setNeutralButton(mcontext.resources.getString(R.string.Descartar), DialogInterface.OnClickListener { dialog, which ->
                            dialog.cancel()
                        })

                        .setPositiveButton(mcontext.resources.getString(R.string.Sim), DialogInterface.OnClickListener { dialog, which ->
                            val task = TarefaBdPerguntas(this@PerguntasFragment, programa!!, text.text.toString(), false)
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        })

                alertDialog.create()
                alertDialog.show()
            }

        })

        // Starts the content area with 60dp of top margin and 80dp of bottom margin. The layout
        // listener below switches between these values and zero.
        val rel1 = customViewPerguntar!!.findViewById<RelativeLayout>(R.id.rel1)
        val p2 = rel1.layoutParams as ConstraintLayout.LayoutParams
        p2.setMargins(p2.leftMargin,
                ClasseApoio(mcontext).dipToPixels(60f).toInt(),
                p2.rightMargin,
                ClasseApoio(mcontext).dipToPixels(80f).toInt())
        customViewPerguntar!!.findViewById<RelativeLayout>(R.id.rel1).layoutParams = p2

        // Removes the popup margins and hides rel2 while the soft keyboard takes up the screen
        rootView!!.viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                    override fun onGlobalLayout() {
                        val r = Rect()
                        rootView!!.getWindowVisibleDisplayFrame(r)
                        val heightDiff = rootView!!.rootView.height - r.bottom
                        if (heightDiff > rootView!!.rootView.height * 0.15) {
                            p2.setMargins(p2.leftMargin, 0, p2.rightMargin, 0)
                            customViewPerguntar!!.findViewById<RelativeLayout>(R.id.rel2).visibility = View.GONE
                        } else {
                            p2.setMargins(p2.leftMargin,
                                    ClasseApoio(mcontext).dipToPixels(60f).toInt(),
                                    p2.rightMargin,
                                    ClasseApoio(mcontext).dipToPixels(80f).toInt())
                            customViewPerguntar!!.findViewById<RelativeLayout>(R.id.rel2).visibility = View.VISIBLE
                        }
                        // p2 is the same params object set earlier, so it is assigned again here
                        // to apply the changed margins.
                        customViewPerguntar!!.findViewById<RelativeLayout>(R.id.rel1).layoutParams = p2
                    }
                })
    }

    /**
     * Hides every menu item except the one at index 10. If the menu has ten items or fewer, all
     * are hidden.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        for (x in 0..menu.size() - 1) {
            if (x != 10) {
                menu.getItem(x).setVisible(false)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // A refresh runs only when the device is online. It is sent as a first request, so it
        // shows no progress dialog.
        if (item.itemId == R.id.menu_atualizar) {
            if (ConexaoInternet(mcontext).isOnline()) {
                ClasseApoio(mcontext).mostrarAvisoBarraSuperior(rootView!!.findViewById<ConstraintLayout>(R.id.layoutPF),
                        mcontext.resources.getString(R.string.Atualizando___))
                val task = TarefaBdPerguntas(this, programa!!, "", true)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                ConexaoInternet(mcontext).mostrarAvisoSemInternet(rootView!!.findViewById<ConstraintLayout>(R.id.layoutPF))
            }
        }

        // The super result is returned even for the refresh item, so this method never reports the
        // item as handled itself.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Needs the logged-in user to exist in the local database; the !! throws if buscarUsuario
     * finds nothing.
     */
    private fun setarLayoutPerguntar(imageview:ImageView, textViewIniciais: TextView, layout: ConstraintLayout) {

        val usuario = datasource!!.buscarUsuario(ClasseApoio(mcontext).idDeLogin())!!
        ClasseApoio(mcontext).fotoOuIniciaisDoUsuario(usuario, textViewIniciais, imageview)
        // The initials view is hidden when fotoOuIniciaisDoUsuario leaves it empty.
        textViewIniciais.visibility = if (textViewIniciais.text.isEmpty()) View.GONE else View.VISIBLE

        layout.setOnClickListener {
            popupEnviarPergunta()
        }
    }

    private inner class GenericTextWatcher : TextWatcher {

        override fun afterTextChanged(editable: Editable) {

        }

        override fun beforeTextChanged(arg0: CharSequence, arg1: Int,
                                       arg2: Int, arg3: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int,
                                   before: Int, count: Int) {
            customViewPerguntar!!.findViewById<Button>(R.id.btEnviarPergunta2).isEnabled = s.length > 0
        }
    }

    /**
     * An empty pergunta makes the task fetch the list; a non-empty one makes it insert that text
     * as a new question. primeiraReq decides whether a progress dialog appears and where failures
     * are reported.
     */
    class TarefaBdPerguntas(fragment: PerguntasFragment, programa: Programa, private val pergunta: String, primeiraReq: Boolean)  : AsyncTask<Void, Void, String>() {

        private var mDialog: android.app.AlertDialog? = null
        /**
         * The fragment and the programme are held weakly, so the task does not keep the fragment
         * alive. Every get()!! still throws if the fragment has been collected before a callback runs.
         */
        private val fragmentRef = WeakReference<PerguntasFragment>(fragment)
        private val programaRef = WeakReference<Programa>(programa)
        private val primeiraReqRef = WeakReference<Boolean>(primeiraReq)

        override fun onPreExecute() {
            super.onPreExecute()
            val context = fragmentRef.get()!!.mcontext
            // The dialog appears only for requests that are not first requests, and it cannot be
            // cancelled, so only onPostExecute dismisses it.
            if (mDialog == null && !primeiraReqRef.get()!!) {
                mDialog = SpotsDialog.Builder()
                        .setContext(fragmentRef.get()!!.activity)
                        .setMessage(context.resources.getString(R.string.Enviando___))
                        .setCancelable(false).build()
                mDialog!!.show()
            }
        }

        /**
         * Runs off the main thread. The map keeps insertion order, so the parameters are posted in
         * the order added.
         */
        override fun doInBackground(vararg params: Void): String {

            val parametros = LinkedHashMap<String, String>()
            parametros.put("atividade_id", programaRef.get()!!.id!!)
            parametros.put("tabelaperguntas", "abitrigo2019_perguntas")
            parametros.put("tabelavisitantes", "abitrigo2019_visitantes")

            if (pergunta.isNotEmpty()) {
                val context = fragmentRef.get()!!.mcontext
                // The local database is read here, on the background thread, to find the id of the
                // posting user.
                val usuario = DBAdapter(context).buscarUsuario(ClasseApoio(fragmentRef.get()!!.mcontext).idDeLogin())
                parametros.put("condicao", "inserir")
                parametros.put("usuario_id", usuario!!.id!!)
                parametros.put("pergunta", pergunta)
            } else {
                parametros.put("condicao", "buscar")
            }

            // The server reply string becomes onPostExecute's result; three exact replies are
            // handled as status messages.
            return ConexaoServidor.executaHttpPostParametros("https://www.app-server.example/app/config/perguntas2018.php", parametros, fragmentRef.get()!!.mcontext)
        }

        /**
         * The three status replies return early. Any other reply, including null, goes on to JSON
         * parsing.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            val context = fragmentRef.get()!!.mcontext

            if (result != null) {
                when (result) {
                    "erro" -> {
                        // A failure on a first request replaces the loading text. A failure on a
                        // later request shows a banner over layoutPF.
                        if (mDialog != null && !primeiraReqRef.get()!!) {
                            mDialog!!.dismiss()
                            mDialog = null
                        }
                        if (primeiraReqRef.get()!!) {
                            fragmentRef.get()!!.rootView!!.findViewById<TextView>(R.id.tvPrimeiraRequisicao).text = context.resources.getString(R.string.Falhanocarregamentodedados_Tentenovamente_)
                        } else {
                            ClasseApoio(context).mostrarAvisoBarraSuperior(fragmentRef.get()!!.rootView!!.findViewById<ConstraintLayout>(R.id.layoutPF),
                                    fragmentRef.get()!!.getString(R.string.Falhanaconexãocomoservidor_Tentenovamente_))
                        }
                        return
                    }
                    "pergunta enviada" -> {
                        // After a successful post, the popup is closed and a fetch starts with
                        // primeiraReq false, so a progress dialog covers the reload. This needs
                        // mPopupWindow to still be set.
                        fragmentRef.get()!!.mPopupWindow!!.dismiss()
                        if (mDialog != null) {
                            mDialog!!.dismiss()
                            mDialog = null
                        }
                        val task = TarefaBdPerguntas(fragmentRef.get()!!, fragmentRef.get()!!.programa!!, "", false)
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        return
                    }
                    "Você não está conectado à internet" -> {
                        if (mDialog != null && !primeiraReqRef.get()!!) {
                            mDialog!!.dismiss()
                            mDialog = null
                        }
                        if (primeiraReqRef.get()!!) {
                            fragmentRef.get()!!.rootView!!.findViewById<TextView>(R.id.tvPrimeiraRequisicao).text = context.resources.getString(R.string.Falhanocarregamentodedados_Tentenovamente_)
                        } else {
                            ConexaoInternet(context).mostrarAvisoSemInternet(fragmentRef.get()!!.rootView!!.findViewById<ConstraintLayout>(R.id.layoutPF))
                        }
                        return
                    }
                }
            }

            val listaPerguntas = ArrayList<Pergunta>()

            // The loop stops at the first missing key or bad element but keeps the questions added
            // so far. A null or non-array reply throws, the exception is caught, and the list
            // stays empty, so the empty-state layout appears.
            try {

                val perguntas = JSONArray(result)

                val quantidadePerguntas = perguntas.length()

                for (i in 0..quantidadePerguntas - 1) {

                    val item = perguntas.getJSONObject(i)
                    val pergunta = Pergunta()

                    pergunta.pergunta = item.getString("pergunta")
                    pergunta.nomeUsuario = item.getString("nome")
                    pergunta.fotoUsuario = item.getString("foto")
                    pergunta.id_atividade = item.getString("atividade_id")
                    pergunta.data = item.getString("horario")
                    pergunta.status = item.getString("status")
                    pergunta.id_visitante = item.getString("usuario_id")

                    listaPerguntas.add(pergunta)
                }

            } catch (e: Exception) {

            }

            // The progress dialog is dismissed before sorting, and only for requests that are not
            // first requests.
            if (mDialog != null && !primeiraReqRef.get()!!) {
                mDialog!!.dismiss()
                mDialog = null
            }

            // The comparator puts p2 before p1, so the list sorts newest first. Any ParseException
            // leaves pergunta2Date null, so that pair compares as equal and keeps its order.
            listaPerguntas.sortWith(Comparator<Pergunta> { p1, p2 ->

                val fromUser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                var pergunta1Date: Date? = null
                var pergunta2Date: Date? = null

                try {
                    pergunta1Date = fromUser.parse(p1.data)
                    pergunta2Date = fromUser.parse(p2.data)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

                pergunta2Date?.compareTo(pergunta1Date) ?: 0
            })

            // Empty-state and list display both happen through this call, so every path that
            // reaches it updates the screen.
            fragmentRef.get()!!.setPerguntas(listaPerguntas)
        }
    }
}
