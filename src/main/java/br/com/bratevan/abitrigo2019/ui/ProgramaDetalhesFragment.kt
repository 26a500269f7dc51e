package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import br.com.bratevan.abitrigo2019.bean.Pergunta
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.model.DBAdapter

/**
 * Fragment that shows a Programa's details; it is also its own View.OnClickListener, so click
 * handling for its views goes through this one object.
 */
class ProgramaDetalhesFragment : Fragment(), View.OnClickListener {
    //Manipulação das duas Views distintas:
    //=========================================
    private var viewComPerguntas: ConstraintLayout? = null
    private var viewSemPerguntas: ConstraintLayout? = null
    private var linearLayoutVertical: LinearLayout? = null
    private var viewAvaliacao: ConstraintLayout? = null


    /**
     * Declared val and set to null here, so this reference stays null for the life of the
     * fragment; any access to it must handle null.
     */
    private val listaPerguntas: ArrayList<Pergunta>? = null
    private var estaNaSubpalestra : Boolean = false
    private var temSubpalestra : Boolean = false
    private var strImgSalaBd: String? = null

    private var datasource: DBAdapter?= null


    private var customViewPerguntar : View? = null
    /**
     * lateinit, so reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var rootView: View

    private var mcontext: Context? = null
    /**
     * Starts as an empty Programa, never null, so reads before real data is loaded see default
     * values instead of failing.
     */
    private var programa = Programa()

    private var listaBtStars : java.util.ArrayList<ImageButton>? = null
    private var listaPalesProgramaTab: java.util.ArrayList<Programa>? = null

    //Dialog
    private var mPopupWindowPerg: PopupWindow? = null
    private var mPopupWindowMapaSala: PopupWindow? = null
    private var mPopupWindowPales: PopupWindow? = null


    private var listSubPalestras: java.util.ArrayList<Programa>? = null
    private var listSubPalestrasSimples: java.util.ArrayList<Programa>? = null

    private var aP: AtividadePrincipal? = null


}
