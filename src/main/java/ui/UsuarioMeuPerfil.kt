/*
 * Builds a profile screen with two swipeable pages, hosted as child fragments in a ViewPager
 * through the inner TabsAdapter and mirrored by a TabLayout. After the pager is wired, each tab
 * gets an inflated TextView as its custom view, and a selection listener restyles tabs and calls
 * atualizaFoto on the fragment of the chosen page. The fragment also clears the options menu and
 * reports the screen to Firebase Analytics on resume. mcontext is set in onCreateView and read
 * with !! everywhere else, so those later paths depend on the view having been created first.
 */
package ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.interfaces.FecharTeclado
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.ui.AtividadePrincipal
import br.com.bratevan.abitrigo2019.ui.UsuarioMeuPerfilDados
import br.com.bratevan.abitrigo2019.ui.UsuarioMeuPerfilInteresses

import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics

class UsuarioMeuPerfil : Fragment() {
    private var mcontext: Context? = null
    val BEHAVIOR_SET_USER_VISIBLE_HINT = 0
    /**
     * The value 1 matches FragmentPagerAdapter's resume-only-current behavior: only the visible
     * page is resumed, and the other page is held at STARTED.
     */
    val BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.usuario_meu_perfil_fragment, container,
                false)
        // onResume and every TabsAdapter styling call read this field with !!, so it must be set
        // before any of them runs.
        mcontext = activity!!
        setHasOptionsMenu(true)
        (activity as AtividadePrincipal?)!!.mDrawerToggle!!.setDrawerIndicatorEnabled(false)
        (activity as AtividadePrincipal?)!!.title = mcontext!!.resources.getString(R.string.Meuperfil)
        // The child manager ties both pages to this fragment's lifecycle instead of the
        // activity's.
        val manager = childFragmentManager
        val adapter = TabsAdapter(manager)
        // Insertion order fixes positions: 0 is UsuarioMeuPerfilDados, 1 is
        // UsuarioMeuPerfilInteresses.
        adapter.add(UsuarioMeuPerfilDados(),
                mcontext!!.resources.getString(R.string.MEUSDADOS))
        adapter.add(UsuarioMeuPerfilInteresses(),
                mcontext!!.resources.getString(R.string.MEUSINTERESSES))
        rootView.findViewById<ViewPager>(R.id.viewpagermeuperfildados).adapter = adapter
        // setupWithViewPager rebuilds the tabs from the adapter's page titles, so custom views can
        // only be attached after this call.
        rootView.findViewById<TabLayout>(R.id.tablayout)
                .setupWithViewPager(rootView.findViewById<ViewPager>(R.id.viewpagermeuperfildados))
        // Each tab needs a custom view here because setOnSelectView and setUnSelectView look up
        // R.id.tab inside it with !!.
        for (i in 0 until rootView.findViewById<TabLayout>(R.id.tablayout).tabCount) {
            val tab = rootView.findViewById<TabLayout>(R.id.tablayout).getTabAt(i)
            tab!!.customView = adapter.getTabView(i)
        }
        // The pager starts on page 0 and the listener below is not registered yet, so the first
        // tab is styled by hand.
        adapter.setOnSelectView(rootView.findViewById(R.id.tablayout), 0)
        rootView.findViewById<TabLayout>(R.id.tablayout)
                .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        val tabPosition = tab!!.position
                        adapter.setOnSelectView(rootView.findViewById(R.id.tablayout),
                                tabPosition)
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                        val tabPosition = tab!!.position
                        adapter.setUnSelectView(rootView.findViewById(R.id.tablayout),
                                tabPosition)
                    }

                    // Tapping the current tab again reapplies the selected look and refreshes that
                    // page's photo once more.
                    override fun onTabReselected(tab: TabLayout.Tab?) {
                        val tabPosition = tab!!.position
                        adapter.setOnSelectView(rootView.findViewById(R.id.tablayout),
                                tabPosition)
                    }
                })
        return rootView
    }

    override fun onResume() {
        super.onResume()
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(mcontext!!)
        mFirebaseAnalytics.setCurrentScreen(activity as AtividadePrincipal,
                mcontext!!.resources.getString(R.string.Meuperfil),
                "atividadeprincipal")
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // setHasOptionsMenu(true) makes this callback run, and clearing removes every item while
        // this fragment is shown.
        menu.clear()
    }

    /**
     * Always returns true after closing the keyboard.
     */
    fun clicouBotaoVoltar(): Boolean {
        // Esconde o teclado
        FecharTeclado(activity!!)
        return true
    }

    inner class TabsAdapter(fm: FragmentManager) :
            FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Kept parallel with listFragmentsTitle, so index i in both lists refers to the same page;
         * add is the only method that appends to either.
         */
        private val listFragments = ArrayList<Fragment>()
        private val listFragmentsTitle = ArrayList<String>()

        fun add(frag: Fragment, title: String) {
            listFragments.add(frag)
            listFragmentsTitle.add(title)
        }

        /**
         * Returns the stored instance rather than a new fragment, so calling getItem again reaches
         * the same object.
         */
        override fun getItem(position: Int): Fragment {
            return listFragments[position]
        }

        override fun getCount(): Int {
            return listFragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return listFragmentsTitle[position]
        }

        fun getTabView(position: Int): View {
            // Inflated with no parent, so the TabLayout attaches the view when it is set as a
            // tab's custom view.
            val tv = View.inflate(mcontext!!, R.layout.textview_tablayout, null) as TextView
            tv.text = listFragmentsTitle[position]
            return tv
        }

        fun setOnSelectView(tabLayout: TabLayout, position: Int) {
            val selectedTextView = tabLayout.getTabAt(position)!!.customView!!
                    .findViewById<TextView>(R.id.tab)
            selectedTextView.setTextColor(
                    VerificaColor().getColor(mcontext!!, R.color.branco))
            selectedTextView.background = VerificaDrawable()
                    .getDrawable(mcontext!!, R.drawable.botao_tablayout)
            // For example, selecting position 1 finds a UsuarioMeuPerfilInteresses and calls its
            // atualizaFoto; any other fragment type gets only the restyle.
            if (getItem(position) is UsuarioMeuPerfilDados) {
                (getItem(position) as UsuarioMeuPerfilDados).atualizaFoto()
            } else if (getItem(position) is UsuarioMeuPerfilInteresses) {
                (getItem(position) as UsuarioMeuPerfilInteresses).atualizaFoto()
            }
        }

        /**
         * Reverses setOnSelectView's look with a flat tab-bar color in place of the button
         * drawable, and triggers no photo refresh.
         */
        fun setUnSelectView(tabLayout: TabLayout, position: Int) {
            val unselectedTextView = tabLayout.getTabAt(position)!!.customView!!
                    .findViewById<TextView>(R.id.tab)
            unselectedTextView.setTextColor(
                    VerificaColor().getColor(mcontext!!, R.color.branco60porcento))
            unselectedTextView.setBackgroundColor(
                    VerificaColor().getColor(mcontext!!, R.color.corTabLayout))
        }
    }
}
