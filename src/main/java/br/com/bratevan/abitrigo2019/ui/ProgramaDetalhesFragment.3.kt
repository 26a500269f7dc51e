package br.com.bratevan.abitrigo2019.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import com.github.chrisbanes.photoview.PhotoView
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import java.util.ArrayList

class ProgramaDetalhesFragment : Fragment(), View.OnClickListener {

    var mcontext: Context? = null
    private var mPopupWindowPerg: PopupWindow? = null
    private var mPopupWindowPales: PopupWindow? = null
    private var mPopupWindowMapaSala: PopupWindow? = null
    lateinit var rootView: View
    var programa: Programa? = null
    private var listSubPalestras: ArrayList<Programa>? = null
    private var listSubPalestrasSimples: ArrayList<Programa>? = null
    private var datasource: DBAdapter? = null
    private var temSubpalestra = false
    private var estaNaSubpalestra = false
    private var strImgSalaBd: String? = null

    override fun onResume() {
        super.onResume()

        var nome = ""

        // Sub-talk screens include the subtitle in the tracked screen name, which is then required
        // to be non-null.
        if (estaNaSubpalestra){
            nome = mcontext!!.resources.getString(R.string.Programação) + ": " + programa!!.titulo + " - " + programa!!.subtitulo!!
        }else{
            nome = mcontext!!.resources.getString(R.string.Programação) + ": " + programa!!.titulo
        }
        FirebaseAnalytics.getInstance(mcontext!!).setCurrentScreen(activity as AtividadePrincipal, nome, "atividadeprincipal")
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Removes every menu item while this screen is shown.
        menu.clear()
    }


    override fun onClick(v: View?) {



        if (v == rootView.findViewById<ImageButton>(R.id.btlembrar)) {

            // Read before toggling, because the desfavoritar branch below depends on the state
            // prior to this click.
            val foiSelecionada = v!!.isSelected

            datasource!!.clicouAtividadeFavoritar(programa!!.id!!)
            // The button reflects what the database reports after the toggle, not the inverse of
            // the old state.
            v.isSelected = datasource!!.atividadeEhFavorita(programa!!.id!!)

            //se clicou em uma subpalestra, tambem favorita (ou desfavorita) a subtemporaria caso exista
            //se a simples estiver setada deverá setar a temporaria

            var algumaSubFavoritada = false
            if (listSubPalestrasSimples != null) {
                for (prgSimples in listSubPalestrasSimples!!) {
                    if (datasource!!.atividadeEhFavorita(prgSimples.id!!)) {
                        algumaSubFavoritada = true
                    }
                }
                if (algumaSubFavoritada) {
                    if (temSubpalestra) {
                        // When any simple sub-talk is a favourite, the last entry of
                        // listSubPalestras is forced to favourite too; the check first avoids
                        // toggling it off, since clicouAtividadeFavoritar flips the state.
                        if (!datasource!!.atividadeEhFavorita(listSubPalestras!![listSubPalestras!!.size - 1].id!!)) {
                            datasource!!.clicouAtividadeFavoritar(listSubPalestras!![listSubPalestras!!.size - 1].id!!)
                        }
                    }
                }
                // questao referente a desfavoritar a temporaria
                if (temSubpalestra) {
                    if (!algumaSubFavoritada) {
                        if (foiSelecionada) {
                            datasource!!.clicouAtividadeFavoritar(listSubPalestras!![listSubPalestras!!.size - 1].id!!)
                        }
                    }
                }
            }



            // Runs after the favourite sync so the calendar event follows the final selected state
            // of the button.
            programa!!.criarOuRemoverEventoCalendario(if (!v.isSelected) "remover evento" else "adicionar evento", activity!! as Activity, mcontext!!, programa!!)

        }


        if (v == view!!.findViewById<ImageButton>(R.id.btperguntar)) {
            val sendBundle = Bundle()
            // PerguntasFragment reads the key "programa", while the notes screen below uses "prg".
            sendBundle.putParcelable("programa", programa!!)
            var fragment: Fragment? = null
            fragment = PerguntasFragment()

            fragment.setArguments(sendBundle)
            val fragmentManager = activity!!.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.frame_container, fragment)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }

        if (v == view!!.findViewById<ImageButton>(R.id.btnotas)) {
            val sendBundle = Bundle()
            sendBundle.putParcelable("prg", programa)
            var fragment: Fragment? = null
            fragment = Notas_fragment()

            fragment.setArguments(sendBundle)
            val fragmentManager = activity!!.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.frame_container, fragment)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }

        if (v == view!!.findViewById<ImageButton>(R.id.btmapa)) {
            popupMapaSala()
        }
    }




    private fun popupMapaSala() {



        val layoutInflater = View.inflate(mcontext!!, R.layout.programadetalhes_popupmapa, null)

        mPopupWindowMapaSala = PopupWindow(
            layoutInflater,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        // A non-null background drawable lets the popup be dismissed by outside touches and the
        // back key; the alpha byte makes it translucent.
        mPopupWindowMapaSala!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#B32e3951")))
        mPopupWindowMapaSala!!.showAtLocation(rootView.findViewById<RelativeLayout>(R.id.layoutmaster), Gravity.CENTER, 0, 0)

        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindowMapaSala!!.elevation = 5.0f
        }

        // the window view whose layout params control the dim behind the popup
        var container: View
        // Above API 22 the content view is wrapped one level deeper, so the window root carrying
        // the layout params is the grandparent.
        if (Build.VERSION.SDK_INT > 22) {
            container = mPopupWindowMapaSala!!.contentView.parent.parent as View
        } else {
            container = mPopupWindowMapaSala!!.contentView.parent as View
        }

        val wm = mcontext!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val p = container.layoutParams as WindowManager.LayoutParams
        // Assigning replaces all existing window flags with FLAG_DIM_BEHIND alone.
        p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        p.dimAmount = 0.3f
        // The dim only applies once the updated params are pushed back to the WindowManager; it
        // must follow showAtLocation, since the popup has no window before that.
        wm.updateViewLayout(container, p)


        val btnX = layoutInflater!!.findViewById<View>(R.id.btnXmapa) as Button
        btnX.setOnClickListener {
            // Clearing the field lets a later open create a fresh popup.
            mPopupWindowMapaSala!!.dismiss()
            mPopupWindowMapaSala = null
        }


        val photoView = layoutInflater.findViewById<View>(R.id.photo_view) as PhotoView
        // Loads the room map image into a zoomable view; strImgSalaBd may be null, in which case
        // Picasso has no image to load.
        Picasso.get().load(strImgSalaBd).into(photoView)
    }

    /**
     * Returns false when a popup was closed, so the caller consumes the back press; true lets
     * normal back navigation proceed. Only one popup is closed per press.
     */
    fun clicouBotaoVoltar(): Boolean {

        MeuSingleton.getInstance().setAppFoiParaBackground(false)
        MeuSingleton.getInstance().setAppFoiParaBackgroundPermissao(false)
        MeuSingleton.getInstance().setExibiuMsgCalendario(false)

        if (mPopupWindowPales != null) {
            if (mPopupWindowPales!!.isShowing) {
                mPopupWindowPales!!.dismiss()
                mPopupWindowPales = null
                return false
            }
        }

        if (mPopupWindowPerg != null) {
            if (mPopupWindowPerg!!.isShowing) {
                mPopupWindowPerg!!.dismiss()
                mPopupWindowPerg = null
                return false
            }
        }


        return true
    }
}
