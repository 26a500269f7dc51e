package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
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
import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.LineEditText

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

class ProgramaDetalhesFragment : Fragment(), View.OnClickListener {
    private var mPopupWindowPerg: PopupWindow? = null

    var mcontext: Context? = null
    private var customViewPerguntar: View? = null
    lateinit var rootView: View
    private var viewSemPerguntas: ConstraintLayout? = null
    private var linearLayoutVertical: LinearLayout? = null
    private var datasource: DBAdapter? = null

    fun setViewSemPerguntas() {
        viewSemPerguntas = View.inflate(mcontext!!, R.layout.programadetalhes_semperguntas, null) as ConstraintLayout
        linearLayoutVertical!!.addView(viewSemPerguntas, 2)

        // These views are searched in the fragment's whole view, so viewSemPerguntas must already
        // be added at index 2 above for its layoutEnviarPergunta to be found.
        val ivFotoP = requireView().findViewById<ShapedImageView>(R.id.ivFotoP) as ImageView
        val tvIniciaisP = requireView().findViewById<TextView>(R.id.tvIniciaisP)
        val layoutFotoP = requireView().findViewById<ConstraintLayout>(R.id.layoutEnviarPergunta)
        setarLayoutPerguntar(ivFotoP, tvIniciaisP, layoutFotoP)

        // When offline, the message is replaced and the send-question area is hidden, so the popup
        // cannot be opened without a connection.
        if (!ConexaoInternet(mcontext!!).isOnline()) {
            val tvMsgPerguntar = viewSemPerguntas!!.findViewById<TextView>(R.id.tvMsgPerguntar)
            tvMsgPerguntar.text = resources.getString(R.string.Semconexãoparaexibirasperguntas)
            val layoutEnviarPergunta = viewSemPerguntas!!.findViewById<ConstraintLayout>(R.id.layoutEnviarPergunta)
            layoutEnviarPergunta.visibility = View.GONE
        }
    }

    private fun setarLayoutPerguntar(imageview: ImageView, textViewIniciais: TextView, layout: ConstraintLayout) {
        // Requires a stored user for the login id; a null result throws at the usuario!! below.
        val usuario = datasource!!.buscarUsuario( ClasseApoio(mcontext).idDeLogin() )
        val apoio = ClasseApoio(mcontext)
        apoio.fotoOuIniciaisDoUsuario(usuario!!, textViewIniciais, imageview)

        val text = textViewIniciais.text
        // Hides the initials when fotoOuIniciaisDoUsuario left them empty, so only the photo
        // shows.
        when (text.length) {
            0 -> textViewIniciais.visibility = View.GONE
            else -> textViewIniciais.visibility = View.VISIBLE
        }

        //Ao clicar chama o popup para enviar a pergunta
        layout.setOnClickListener( object  : View.OnClickListener {
            override fun onClick(v: View?) {
                popupEnviarPergunta()
            }
        })
    }

    private  fun popupEnviarPergunta() {
        customViewPerguntar = View.inflate(mcontext!!, R.layout.programadetalhes_popupfazerpergunta, null)
        mPopupWindowPerg = PopupWindow(customViewPerguntar, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mPopupWindowPerg!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#B3000000")))
        mPopupWindowPerg!!.showAtLocation(rootView.findViewById<RelativeLayout>(R.id.layoutmaster), Gravity.CENTER, 0, 0)

        var container: View

        // PopupWindow wraps its content in a different number of parent views depending on the API
        // level, so above 22 the window's root view is two parents up and otherwise one; casting
        // the wrong level would fail or update the wrong view's layout params.
        if (Build.VERSION.SDK_INT > 22) {
            container  = mPopupWindowPerg!!.contentView.parent.parent as (View)
        } else {
            container  = mPopupWindowPerg!!.contentView.parent as (View)
        }


        val wm = mcontext!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val p = container .layoutParams as WindowManager.LayoutParams
        // This assignment replaces all existing window flags with FLAG_DIM_BEHIND instead of
        // adding it; dimAmount 0.3 then darkens whatever lies behind the popup to 30%.
        p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        p.dimAmount = 0.3f
        wm.updateViewLayout(container , p)

        // Android 5 LOLLIPOP Sombra
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindowPerg!!.setElevation(5.0f);
        }

        val edMsg = customViewPerguntar!!.findViewById(R.id.etPergunta) as LineEditText

        edMsg.addTextChangedListener( GenericTextWatcher( ) )

        val btX = customViewPerguntar!!.findViewById(R.id.btX) as Button
        btX.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Nulling the reference lets the next popupEnviarPergunta call create a fresh
                // window.
                mPopupWindowPerg!!.dismiss()
                mPopupWindowPerg = null
            }
        })

        // Enviar Pergunta
        var btEnviarPergunta = customViewPerguntar!!.findViewById(R.id.btEnviarPergunta2) as Button
        btEnviarPergunta.setOnClickListener(EnviarPerguntaClickListener(this, edMsg))
        var popup = customViewPerguntar!!.findViewById<RelativeLayout>(R.id.rel1)
        var params = popup.getLayoutParams() as ConstraintLayout.LayoutParams

        // Sets the 60dp top and 80dp bottom margins for the keyboard-hidden state; the listener
        // below restores these same values when the keyboard closes.
        params.setMargins(params.leftMargin, ClasseApoio(mcontext!!).dipToPixels(60f).toInt(),
                params.rightMargin, ClasseApoio(mcontext!!).dipToPixels(80f).toInt())
        customViewPerguntar!!.findViewById<RelativeLayout>(R.id.rel1).setLayoutParams(params)

        ///Detecta mudanças quando o teclado aparece ou desaparece.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val r = Rect()
                        rootView.getWindowVisibleDisplayFrame(r)
                        val screenHeight = rootView.getRootView().getHeight()
                        val keypadHeight = screenHeight - r.bottom

                        // Treats the keyboard as shown when the hidden part below the visible
                        // frame exceeds 15% of the root height, e.g. 2000 px screen with r.bottom
                        // 1200 gives 800 > 300, so margins collapse to zero and rel2 is hidden to
                        // keep the input visible.
                        if (keypadHeight > screenHeight * 0.15) {
                            params.setMargins(params.leftMargin, 0, params.rightMargin, 0)
                            customViewPerguntar!!.findViewById<RelativeLayout>(R.id.rel2).setVisibility(View.GONE)
                        } else {
                            params.setMargins(params.leftMargin, ClasseApoio(mcontext!!).dipToPixels(60f).toInt(),
                                    params.rightMargin, ClasseApoio(mcontext!!).dipToPixels(80f).toInt())
                            customViewPerguntar!!.findViewById<RelativeLayout>(R.id.rel2).setVisibility(View.VISIBLE)
                        }
                        customViewPerguntar!!.findViewById<RelativeLayout>(R.id.rel1).setLayoutParams(params)
                    }
                })

    }

}
