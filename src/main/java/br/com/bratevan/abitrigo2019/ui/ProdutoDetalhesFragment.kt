/*
 * Shows one exhibitor product: its name and description, the exhibitor's company, sponsorship,
 * stand, contact, email, phone, site and location rows, and a swipeable photo pager. onCreateView
 * reads the ProdutoExpositor from the arguments and builds a padded photo list, and onResume then
 * calls atualizarTela, which fills the views, wires the row click handlers and creates the inner
 * PagerFotosAdapter over that list. The pager loops through its padded ends and advances itself
 * every five seconds through the han and r fields, which atualizarTela and the adapter's page
 * listener both replace. Phone calls go through checkPermissions and onRequestPermissionsResult on
 * Android M and later.
 */
package br.com.bratevan.abitrigo2019.ui

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.ProdutoExpositor
import br.com.bratevan.abitrigo2019.interfaces.AlertDialogSimples
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso

class ProdutoDetalhesFragment : Fragment() {
    /**
     * Photos shown by the pager. It stays null until onCreateView finds a product, and gets one
     * extra entry at each end when there are two or more photos, so its indexes are pager
     * positions, not the product's photo indexes.
     */
    var listaFotos: ArrayList<String>? = null
    /**
     * Handler and runnable of the scheduled auto-advance. They are shared by atualizarTela and the
     * pager's scroll listener, which removes r from han before replacing both.
     */
    var han: Handler? = null
    var r: java.lang.Runnable? = null
    private lateinit var rootView: View
    private lateinit var aP: AtividadePrincipal
    /**
     * Set to the hosting activity in onCreateView and used by the adapter and the click handlers,
     * so the adapter must not be built before onCreateView has run.
     */
    lateinit var mcontext: Context
    private var produtoExpo: ProdutoExpositor? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.produtodetalhesfragment, container, false)
        // Enables the options menu callbacks so that onPrepareOptionsMenu can clear whatever items
        // the activity added.
        setHasOptionsMenu(true)
        mcontext = this.activity!!
        // The host must be AtividadePrincipal, or the cast throws, and its drawer toggle must
        // already exist.
        aP = this@ProdutoDetalhesFragment.activity as AtividadePrincipal
        aP.mDrawerToggle!!.isDrawerIndicatorEnabled = false
        aP.title = this.getString(R.string.Produtos)
        aP.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Without a "produtoExpo" argument, produtoExpo and listaFotos stay null and onResume
        // skips filling the screen.
        if (this.arguments!!.getParcelable<Parcelable>("produtoExpo") != null) {
            this.produtoExpo = this.arguments!!.getParcelable("produtoExpo")
            // A copy of the product's photo list, so padding it again when the view is rebuilt
            // (back from the photo viewer) does not pad the product's own list twice.
            listaFotos = ArrayList(produtoExpo!!.fotos!!)
            // With 3 photos the list grows to 5 entries: pager positions 1 to 3 are real pages and
            // 0 and 4 are the wrap-around pages. A single photo is left unpadded, and the pager
            // then shows one page with no arrows or auto-advance.
            if (listaFotos!!.size > 1) {
                // Copies of the first and last photo at the ends let the pager loop around
                listaFotos!!.add(listaFotos!!.first())
                listaFotos!!.add(0, listaFotos!![listaFotos!!.size-1])
            }
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()

        // The screen is rebuilt on every resume, including the return from the photo viewer, web
        // page or exhibitor details. The screen name sent to Analytics is the shared bar title
        // followed by the product name.
        if (produtoExpo != null) {
            FirebaseAnalytics.getInstance(context!!)
                .setCurrentScreen(
                    this.activity!!,
                    MeuSingleton.instance.tituloBarra + produtoExpo!!.nomeProduto,
                    "atividadeprincipal"
                )
            atualizarTela()

        }
    }

    /**
     * This runs after the activity fills the menu, and clearing it leaves this screen with no menu
     * items.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.clear()
    }

    /**
     * Everything is rebuilt from produtoExpo and its expositor, so produtoExpo must be set before
     * this is called. Clearing layoutScrollFotos first keeps repeated calls from stacking one
     * pager on top of another.
     */
    private fun atualizarTela() {
        (this.rootView.findViewById<View>(R.id.layoutScrollFotos) as RelativeLayout).removeAllViews()
        val tvProduto = this.rootView.findViewById<TextView>(R.id.tvProduto)
        tvProduto.text = produtoExpo!!.nomeProduto
        var expo = produtoExpo!!.expositor!!
        val tvEmpresa = this.rootView.findViewById<TextView>(R.id.tvEmpresa)
        tvEmpresa.text = expo.empresa
        val tvPerfil = this.rootView.findViewById<TextView>(R.id.tvPerfil)
        tvPerfil.text = produtoExpo!!.descricao
        var tv = rootView.findViewById<TextView>(R.id.tvPerfil)
        // Each optional row is hidden when its text is empty. For contact, email, phone, site and
        // location the field is read with !!, so a null value throws instead of hiding the row.
        tv.visibility = if (tv.text!!.isEmpty()) View.GONE else View.VISIBLE

        tv = rootView.findViewById<TextView>(R.id.tvPatrocinio)
        tv.text = expo.tipoPatrocinador
        rootView.findViewById<LinearLayout>(R.id.layoutPatrocinio).visibility = if (rootView.findViewById<TextView>(R.id.tvPatrocinio).text!!.isEmpty()) View.GONE else View.VISIBLE

        tv = rootView.findViewById<TextView>(R.id.tvEstande)
        tv.text = expo.estande
        rootView.findViewById<LinearLayout>(R.id.layoutEstande).visibility = if (rootView.findViewById<TextView>(R.id.tvEstande).text!!.isEmpty()) View.GONE else View.VISIBLE
        // Opens the exhibitor's details, passing the same expositor under the key "expo".
        rootView.findViewById<LinearLayout>(R.id.layoutEstande).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val bundle = Bundle()
                bundle.putParcelable("expo", expo)
                ClasseApoio(mcontext).irFragment(ExpositoresDetalhesFragment(), bundle)
            }

        })

        tv = rootView.findViewById<TextView>(R.id.tvContato)
        tv.text = expo.nomeContato
        rootView.findViewById<LinearLayout>(R.id.layoutContato).visibility = if (expo.nomeContato!!.isNotEmpty()) View.VISIBLE else View.GONE

        tv = rootView.findViewById<TextView>(R.id.tvEmail)
        tv.text = expo.emailContato
        rootView.findViewById<RelativeLayout>(R.id.layoutEmail).visibility = if (expo.emailContato!!.isNotEmpty()) View.VISIBLE else View.GONE
        rootView.findViewById<RelativeLayout>(R.id.layoutEmail).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                ClasseApoio(context).mandarEmailIntent(expo.emailContato!!)
            }

        })

        tv = rootView.findViewById<TextView>(R.id.tvtelefone)
        tv.text = expo.telefoneContato
        rootView.findViewById<RelativeLayout>(R.id.layoutTelefone).visibility = if (expo.telefoneContato!!.isNotEmpty()) View.VISIBLE else View.GONE
        rootView.findViewById<RelativeLayout>(R.id.layoutTelefone).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Strips spaces, plus signs, parentheses and dashes, so "(11) 98-76" becomes
                // "tel:119876".
                val num = "tel:" + expo.telefoneContato!!.replace("[\\s+()-]".toRegex(), "")
                // Before Android M the call permission is granted at install, so the call is
                // placed directly. From M on it is checked at runtime first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermissions(num, Manifest.permission.CALL_PHONE)
                } else {
                    ClasseApoio(mcontext).fazerLigacao(num)
                }
            }

        })

        tv = rootView.findViewById<TextView>(R.id.tvsite)
        tv.text = expo.siteContato
        rootView.findViewById<RelativeLayout>(R.id.layoutSite).visibility = if (expo.siteContato!!.isNotEmpty()) View.VISIBLE else View.GONE
        rootView.findViewById<RelativeLayout>(R.id.layoutSite).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                val args = Bundle()
                args.putString("url", expo.siteContato)
                // Passes the current bar title as "controladora", alongside the site url.
                args.putString(
                    "controladora",
                    aP.title.toString()
                )
                val webFragment: WebFragment = WebFragment()
                webFragment.arguments = args
                val fragmentManager =
                    this@ProdutoDetalhesFragment.activity!!.supportFragmentManager
                // Using add rather than replace keeps this fragment under the web page, and the
                // back-stack entry lets Back remove the web page and return here.
                fragmentManager.beginTransaction()
                    .add(R.id.frame_container, webFragment, "webview")
                    .addToBackStack(null)
                    .commit()
            }

        })
        tv = rootView.findViewById<TextView>(R.id.tvLocalizacao)
        tv.text = expo.localizacao
        rootView.findViewById<LinearLayout>(R.id.layoutLocalizacao).visibility = if (expo.localizacao!!.isNotEmpty()) View.VISIBLE else View.GONE

        val viewFotos = View.inflate(mcontext, R.layout.inicio_viewdestaque, null) as RelativeLayout
        rootView.findViewById<RelativeLayout>(R.id.layoutScrollFotos).addView(viewFotos)
        val viewPager = (viewFotos as View).findViewById<ViewPager>(R.id.viewPagerdestaques)
        // Position 1 is the first real photo when the list is padded. With one photo the pager has
        // a single page, and ViewPager clamps the request to 0.
        viewPager.adapter = PagerFotosAdapter(viewPager)
        (viewFotos as View).findViewById<ViewPager>(R.id.viewPagerdestaques).setCurrentItem(1, false)

        (viewFotos as View).findViewById<ImageButton>(R.id.btslidedir).setOnClickListener(object :
            View.OnClickListener {
            // Moves one page with animation. Landing on a padded end page is then corrected by the
            // adapter's scroll listener once scrolling goes idle.
            override fun onClick(v: View?) {
                (viewFotos as View).findViewById<ViewPager>(R.id.viewPagerdestaques).setCurrentItem((viewFotos as View).findViewById<ViewPager>(R.id.viewPagerdestaques).getCurrentItem() + 1)
            }

        })

        (viewFotos as View).findViewById<ImageButton>(R.id.btslideesq).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                (viewFotos as View).findViewById<ViewPager>(R.id.viewPagerdestaques).setCurrentItem((viewFotos as View).findViewById<ViewPager>(R.id.viewPagerdestaques).getCurrentItem() - 1)
            }

        })

        // With zero or one photo there is nothing to slide, so the arrows are hidden and no
        // auto-advance is scheduled.
        if (listaFotos!!.size <= 1) {
            (viewFotos as View).findViewById<ImageButton>(R.id.btslidedir).visibility = View.GONE
            (viewFotos as View).findViewById<ImageButton>(R.id.btslideesq).visibility = View.GONE
        } else {
            // The first advance comes about six seconds after the screen is built: r is posted one
            // second in, with a five-second delay. After r moves one page, the scroll listener's
            // idle callback schedules the next r, which keeps a five-second cycle going.
            han = Handler()
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    r = object : Runnable {
                        override fun run() {
                            (viewFotos as View).findViewById<ViewPager>(R.id.viewPagerdestaques).setCurrentItem((viewFotos as View).findViewById<ViewPager>(R.id.viewPagerdestaques).getCurrentItem() + 1, true)
                            if (han != null)
                                // Removing r drops any other pending post of the same runnable, so
                                // it does not fire twice.
                                han!!.removeCallbacks(r)
                        }
                    }
                    han!!.postDelayed(r, 5000)
                }

            }, 1000)

        }
    }

    /**
     * permissions ends true only when every listed permission is granted. If any is missing on M
     * or later, the system is asked with code 1234 and the call is left to
     * onRequestPermissionsResult. Otherwise the call is placed at once.
     */
    private fun checkPermissions(telefone: String, vararg permissionsId: String) {
        var permissions = true
        for (p in permissionsId) {
            permissions =
                permissions && ContextCompat.checkSelfPermission(this.activity!!, p) == PackageManager.PERMISSION_GRANTED
        }


        if (!permissions && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissionsId, 1234)
        } else {
            ClasseApoio(mcontext).fazerLigacao(telefone)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        // An empty result, which the system gives when the request is interrupted, does nothing.
        // Only the first result is read and requestCode is not checked. The number is rebuilt from
        // the product's expositor with the same stripping as the click handler, since it was not
        // kept.
        if (grantResults.isNotEmpty()) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val num =
                    "tel:" + produtoExpo!!.expositor!!.telefoneContato!!.replace("[\\s+()-]".toRegex(), "")
                ClasseApoio(mcontext).fazerLigacao(num)
            } else
                AlertDialogSimples(
                    activity,
                    resources.getString(R.string.Alerta),
                    resources.getString(R.string.O_aplicativo_não_tem_permissão_para_fazer_ligação_)
                )


        }

    }

    /**
     * Serves one page per entry of listaFotos. It reads the outer fragment's fields directly, so
     * it sees any later change to listaFotos, han and r.
     */
    inner class PagerFotosAdapter(pager: ViewPager) : PagerAdapter() {

        private var mLayoutInflater: LayoutInflater

        init {
            mLayoutInflater = mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The looping listener is added only for padded lists, and the pager passed in must be
            // the one this adapter is set on.
            if (listaFotos!!.size > 1)
                (pager as ViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {

                        // Idle means a swipe, arrow tap or auto-advance has settled. With 5
                        // entries, landing on 0 jumps to 3 and landing on 4 jumps to 1.
                        if (state == ViewPager.SCROLL_STATE_IDLE) {
                            // Jump from the duplicated end pages to the real ones without animation
                            if (pager.currentItem == 0)
                                pager.setCurrentItem(listaFotos!!.size - 2, false)
                            else if (pager.currentItem == listaFotos!!.size - 1)
                                pager.setCurrentItem(1, false)
                            // Each settle cancels the pending advance and schedules a new one, so
                            // the timer restarts after manual swipes too. The non-animated jump
                            // also ends in idle, which schedules again after removing the previous
                            // r.
                            han!!.removeCallbacks(r)
                            han = Handler()
                            r = object : Runnable {

                                override fun run() {
                                    pager.setCurrentItem(pager.currentItem + 1, true)
                                    han!!.removeCallbacks(r)

                                }

                            }
                            han!!.postDelayed(r, 5000)
                        }
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                    }

                    override fun onPageSelected(position: Int) {

                    }

                })
        }

        override fun getCount(): Int {
            return listaFotos!!.size

        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val itemView = mLayoutInflater.inflate(R.layout.inicio_viewdestaque_item, container, false)!!
            // Maps the padded end positions to the real photos they stand for: with 5 entries,
            // position 0 uses index 3 and position 4 uses index 1, so the tag below names a real
            // photo index.
            var pos = if (listaFotos!!.size > 1) {
                if (position == 0)
                    listaFotos!!.size - 2
                else if (position == listaFotos!!.size - 1)
                    1
                else
                    position
            } else
                position

            // a product without photos has [""], which Picasso refuses
            if (listaFotos!![pos].isNotEmpty()) Picasso.get()
                .load(listaFotos!![pos])
                .error(VerificaDrawable().getDrawable(mcontext, R.drawable.fundo_teladetalhes))
                .into(itemView.findViewById<ImageView>(R.id.ivimgdestaque))


            itemView.findViewById<ImageView>(R.id.ivimgdestaque).scaleType = ImageView.ScaleType.CENTER_CROP

            // The tag carries the list index, so the click handler can read the photo url from
            // listaFotos.
            itemView.findViewById<ImageView>(R.id.ivimgdestaque).tag = pos
            // The title, overlay image and thumb button of the shared highlight layout are not
            // used here.
            itemView.findViewById<TextView>(R.id.tvtitulodestaque).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.imageView7).visibility = View.GONE
            itemView.findViewById<ImageButton>(R.id.btThumb).visibility = View.GONE
            container.addView(itemView)


            itemView.findViewById<ImageView>(R.id.ivimgdestaque).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    try {
                        val bundle = Bundle()

                        (bundle as Bundle).putString(
                            "strFoto",
                            listaFotos!![v!!.tag as Int]
                        )

                        // Opens VisualizadorDeFoto with the photo url under "strFoto". On return,
                        // onResume rebuilds the screen and the pager.
                        ClasseApoio(mcontext).irFragment(VisualizadorDeFoto(), bundle)
                    } catch (e: Exception) {
                    }
                }


            })


            return itemView
        }

        /**
         * Pages are the inflated views themselves, so removing the object removes the page, and
         * isViewFromObject compares by identity.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            (container as ViewPager).removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

    }

}
