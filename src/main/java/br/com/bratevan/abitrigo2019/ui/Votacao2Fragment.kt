/*
 * Shows the works of one voting session and lets the user choose one and send a vote, or shows the
 * choice already recorded. onCreateView reads a Votacao list and a "status" flag from the
 * arguments. With status "S" it shows the choice saved in SharedPreferences under "votacao" plus
 * the session id. Otherwise it fills the ListView through VotacaoAdapter, and tapping a row or its
 * image button stores the work id in parametroId and enables the vote button. That button, when
 * online and after a choice, starts TarefaBd, which posts the vote off the main thread, then saves
 * the choice under the same key and switches the screen to the result view.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.bean.Votacao
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter

import dmax.dialog.SpotsDialog

import java.lang.ref.WeakReference
import java.util.ArrayList

class Votacao2Fragment :Fragment(),AdapterView.OnItemClickListener{

    private lateinit var rootView: View
    private lateinit var mcontext: Context

    /**
     * listVotacao keeps every received item, while listVotList keeps only those sharing the first
     * item's id_votacao; the adapter reads only listVotList.
     */
    private var listVotacao:ArrayList<Votacao>?=null
    private var listVotList:ArrayList<Votacao>?=null
    private  var preferences: SharedPreferences? = null
    /**
     * id_votacao of the first item, used for filtering, as the preferences key suffix, and sent as
     * id_votacao.
     */
    private var parametroIdPrincipal:String?=null
    /**
     * Id of the chosen work, null until a row or its button is tapped; the vote button starts
     * nothing while it is null.
     */
    var parametroId:String?=null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.votacao2_fragment, container, false)
        setHasOptionsMenu(true)
        // activity!! requires the fragment to be attached, and the casts below require the host to
        // be AtividadePrincipal.
        mcontext = activity!!
        (mcontext as AtividadePrincipal).mDrawerToggle!!.isDrawerIndicatorEnabled = false
        (mcontext as AtividadePrincipal).setTitle(mcontext.resources.getString(R.string.Confirmação))


        listVotacao = ArrayList()
        // The index 0 reads below require this list to hold at least one item.
        if(arguments!!.getParcelableArrayList<Votacao>("listaVotacaoTrabs")!=null){

            listVotacao = arguments!!.getParcelableArrayList<Votacao>("listaVotacaoTrabs")
        }


        rootView.findViewById<TextView>(R.id.tvSessao).text = listVotacao!![0].sessao
        rootView.findViewById<ListView>(R.id.listViewTabela).setBackgroundColor(Color.WHITE)
        rootView.findViewById<ListView>(R.id.listViewTabela).onItemClickListener= this
        // The button starts grey and not clickable; onItemClick and the row button listener make
        // it clickable and white once a work is chosen.
        rootView.findViewById<Button>(R.id.btnVotar).isClickable = false
        rootView.findViewById<Button>(R.id.btnVotar).setTextColor(VerificaColor().getColor(mcontext,R.color.cinzaEscuroMenos))
        rootView.findViewById<Button>(R.id.btnVotar).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {

                if(ConexaoInternet(mcontext).isOnline()) {

                    if(parametroId!=null) {

                        // The task gets the fragment and context and keeps only weak references to
                        // them; THREAD_POOL_EXECUTOR runs it on the parallel pool instead of
                        // AsyncTask's serial default.
                        TarefaBd(this@Votacao2Fragment,mcontext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                }
                else{

                    ConexaoInternet(mcontext).mostrarAvisoSemInternet(rootView.findViewById<ConstraintLayout>(R.id.layoutMaster))
                }
            }
        })



        // Example: items with id_votacao "5", "5", "7" give parametroIdPrincipal "5", and
        // listVotList receives only the first two.
        parametroIdPrincipal = listVotacao!![0].id_votacao
        listVotList = ArrayList()
        for(i in listVotacao!!){

            if(parametroIdPrincipal==i.id_votacao) {
                listVotList!!.add(i)//trabalhos do mesmo id_votacao
            }
        }

        // A missing status defaults to "N"; only the exact value "S" selects the read-only result
        // view.
        val status = arguments!!.getString("status", "N")

        if (status=="S") {
            rootView.findViewById<ScrollView>(R.id.scrVotacaoRealizada).visibility = VISIBLE
            rootView.findViewById<Button>(R.id.btnVotar).visibility = GONE
            preferences = PreferenceManager.getDefaultSharedPreferences(mcontext)
            val votacaoRealizada = "votacao"+parametroIdPrincipal


            // The stored value is the chosen work id; the default "N" means no vote is saved on
            // this device for this session, so the answer views are hidden instead.
            if (preferences!!.getString(votacaoRealizada,"N")!="N") {
                //segundo teste é para ver o id trabalho
                for (i in listVotacao!!) {

                    if (parametroIdPrincipal==i.id_votacao) {//condicao para testar se é da mesma votacao

                        // The first item whose id equals the stored id supplies the title shown as
                        // the answer.
                        if (preferences!!.getString(votacaoRealizada,"N")==i.id) {//veja se é o id(trabalho da mesma votacao)

                            rootView.findViewById<TextView>(R.id.tvResposta).text = i.titulo
                            break
                        }
                    }
                }
            }else{

                rootView.findViewById<TextView>(R.id.tvResposta).visibility = GONE
                rootView.findViewById<TextView>(R.id.tvEscolha).visibility = GONE
            }
        }else{

            (mcontext as AtividadePrincipal).setTitle(mcontext.resources.getString(R.string.Escolhaumtrabalho))

            rootView.findViewById<ScrollView>(R.id.scrVotacaoRealizada).visibility = GONE
            rootView.findViewById<Button>(R.id.btnVotar).visibility = VISIBLE
            // The adapter is only set in the voting branch, so in the "S" branch the list stays
            // empty.
            rootView.findViewById<ListView>(R.id.listViewTabela).adapter = VotacaoAdapter()

        }


        return rootView
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Removes every menu item so the host's options do not appear while this screen is shown.
        menu.clear()
    }
    private inner class VotacaoAdapter: BaseAdapter() {
        private val inflater: LayoutInflater = LayoutInflater.from(mcontext)
        override fun getCount(): Int {
            // The count comes from the filtered list, so only works of the first item's session
            // are shown.
            return listVotList!!.size
        }
        override fun getItem(position: Int): Any {
            return listVotList!![position]
        }

        override fun getItemId(position: Int): Long {
            // Every row reports id 0; selection relies on the button tag, not on the item id.
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused, and the ViewHolder stored in the tag saves repeating the
            // four findViewById lookups.
            val view: View = convertView ?: inflater.inflate(R.layout.votacao_item, parent, false)
            // reaproveita o ViewHolder da tag quando existir
            val vh: ViewHolder = view.tag as? ViewHolder ?: ViewHolder(view)
            view.tag = vh

            val paInfo = getItem(position) as Votacao
            // painel must not be null; an empty value hides the label, and for example "A" becomes
            // "Painel: A".
            vh.tvPainel.text = if(paInfo.painel!!.isEmpty()) "" else "Painel: "+paInfo.painel
            vh.tvPainel.visibility = if(paInfo.painel!!.isEmpty())  GONE else VISIBLE
            vh.tvTitulo.text = "("+paInfo.codigo+") "+paInfo.titulo
            vh.tvAutor.text = paInfo.autor
            // The button tag carries the work id that becomes parametroId when the row is chosen.
            vh.cb.tag =  paInfo.id
            // Rebinding restores the highlight from parametroId, because a recycled view would
            // otherwise keep the selection state of another work.
            vh.cb.isSelected = parametroId != null && parametroId==paInfo.id

            vh.cb.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {

                    val listVie = rootView.findViewById<ListView>(R.id.listViewTabela)
                    // Only rows currently attached to the ListView are cleared; rows scrolled out
                    // get their state back from parametroId when rebound.
                    for (i in 0 until listVie.childCount) {

                        val getListViewItem = rootView.findViewById<ListView>(R.id.listViewTabela).getChildAt(i) as ViewGroup
                        val cb = getListViewItem.findViewById<ImageButton>(R.id.cbvotacao)

                        cb.isSelected = false
                    }

                    v!!.isSelected = true
                    parametroId = v.tag.toString()
                    rootView.findViewById<Button>(R.id.btnVotar).isClickable = true
                    rootView.findViewById<Button>(R.id.btnVotar).setTextColor(VerificaColor().getColor(mcontext,R.color.branco))

                }

            })

            return view

        }

        inner class ViewHolder(view:View){
            val tvPainel: TextView = view.findViewById(R.id.tvPainel)
            val tvTitulo: TextView = view.findViewById(R.id.tvtitulo)
            val tvAutor: TextView = view.findViewById(R.id.tvAutor)
            val cb: ImageButton = view.findViewById(R.id.cbvotacao)

        }

    }

    /**
     * Row click does the same as tapping the row's button: clears all visible highlights, marks
     * this row and stores its work id.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

        val listVie = rootView.findViewById<ListView>(R.id.listViewTabela)
        for (i in 0 until listVie.childCount) {

            // Each child is cast to ViewGroup and must contain cbvotacao, or the cast or the
            // lookup fails.
            val getListViewItem = rootView.findViewById<ListView>(R.id.listViewTabela).getChildAt(i) as ViewGroup
            val cb = getListViewItem.findViewById<ImageButton>(R.id.cbvotacao)

            cb.isSelected = false
        }

        val cb = view.findViewById<ImageButton>(R.id.cbvotacao)

        cb.isSelected = true
        parametroId = cb.tag.toString()
        rootView.findViewById<Button>(R.id.btnVotar).isClickable = true
        rootView.findViewById<Button>(R.id.btnVotar).setTextColor(VerificaColor().getColor(mcontext,R.color.branco))
    }

    /**
     * Nested class without an implicit outer reference; the fragment and context are reached only
     * through weak references, and the fragment reads use !!, so they expect it to still exist.
     */
    class   TarefaBd(votacao2Fragment: Votacao2Fragment,cont: Context): AsyncTask<Void, Void, String>() {

        private val contextRef: WeakReference<Context> = WeakReference(cont)
        private val fragmentRef: WeakReference<Votacao2Fragment> = WeakReference(votacao2Fragment)
        private var mDialog:AlertDialog?=null

        override fun onPreExecute() {
            super.onPreExecute()

            val context = fragmentRef.get()!!.mcontext

            // The dialog is built once per task and is not cancelable, so it stays up until
            // onPostExecute dismisses it.
            if(mDialog==null) {
                val mensagem = context.resources.getString(R.string.Enviando___)
                val  builder = SpotsDialog.Builder()
                mDialog = builder
                    .setContext(fragmentRef.get()!!.activity)
                    .setMessage(mensagem)
                    .setCancelable(false)
                    .build()
                (mDialog as AlertDialog).show()

            }
        }

        override fun doInBackground(vararg params: Void?): String {

            val db = DBAdapter(contextRef.get()!!)
            // Looks up the logged-in user by the login id; the user and its id must exist for the
            // map below.
            val modelUsuario:Usuario? = db.buscarUsuario(ClasseApoio(contextRef.get()!!).idDeLogin())
            val maps = linkedMapOf<String, Any>(
                "condicao" to "votar"
            )
            // Both ids are stored as strings and parsed to Int here; a non-numeric value throws
            // NumberFormatException on the worker thread.
            maps["id_votacao"] =  fragmentRef.get()!!.parametroIdPrincipal!!.toInt()
            maps["id"] =  fragmentRef.get()!!.parametroId!!.toInt()
            maps["id_usuario"] =  modelUsuario!!.id!!

            // The returned string decides the outcome: "erro" and the no-internet message are
            // failures, and any other text is treated as a sent vote.
            val resposta =  ConexaoServidor.executaHttpPostParametros    ("http://www.servidor-votacao.example/app/evento/php/evento_votacao.php", maps,contextRef.get()!!)
            return resposta
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            val c = contextRef.get()
            if(c!=null) {
                when (result){

                    "erro" -> {

                        // Each failure branch dismisses and clears the dialog itself, so the
                        // shared dismissal at the end does nothing for it.
                        if(mDialog!=null){

                            mDialog!!.dismiss()
                            mDialog = null

                        }

                        ClasseApoio(c).mostrarAvisoBarraSuperior(fragmentRef.get()!!.rootView.findViewById<ConstraintLayout>(R.id.layoutMaster),fragmentRef.get()!!.getString(R.string.Falhanaconexãocomoservidor_Tentenovamente_))
                    }
                    "Você não está conectado à internet" -> {

                        if(mDialog!=null){

                            mDialog!!.dismiss()
                            mDialog = null

                        }
                        ConexaoInternet(c).mostrarAvisoSemInternet(fragmentRef.get()!!.rootView.findViewById<ConstraintLayout>(R.id.layoutMaster))
                    }
                    else -> {

                        //resultado bem sucedido, votação enviada.
                        //grava o trabalho escolhido na chave "votacao" + idprincipal
                        val preferences = PreferenceManager.getDefaultSharedPreferences(c)
                        val editor = preferences.edit()
                        // For example, session "5" and work "12" store "12" under "votacao5", the
                        // same key onCreateView reads when status is "S"; apply writes in the
                        // background.
                        editor.putString("votacao" + fragmentRef.get()!!.parametroIdPrincipal!!, fragmentRef.get()!!.parametroId!!)
                        editor.apply()
                        // Switches to the same layout the "S" status shows, hiding the vote button
                        // so it cannot be pressed again here.
                        fragmentRef.get()!!.rootView.findViewById<ScrollView>(R.id.scrVotacaoRealizada).setVisibility(VISIBLE)
                        fragmentRef.get()!!.rootView.findViewById<Button>(R.id.btnVotar).setVisibility(GONE)

                        // Searches the full listVotacao, not the filtered list, for the title of
                        // the chosen work.
                        for (i in fragmentRef.get()!!.listVotacao!!){

                            if(fragmentRef.get()!!.parametroId==i.id){

                                fragmentRef.get()!!.rootView.findViewById<TextView>(R.id.tvResposta).text = i.titulo
                                break
                            }
                        }


                    }
                }

                // Dismisses the dialog left open by the success branch; it runs only when the
                // context reference is still set.
                if(mDialog!=null){

                    mDialog!!.dismiss()
                    mDialog = null

                }
            }
        }
    }

}
