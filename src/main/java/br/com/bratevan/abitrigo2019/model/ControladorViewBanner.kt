/*
 * Decides at construction time whether to show a banner in the given container, taking it at
 * random from MeuSingleton's banner list and pacing it with the preference counter
 * contagem_banner. While the counter is 4 or less, each construction only increments it. Once it
 * is above 4, and only if the list is non-empty and isOnline is true, the container gets the
 * banner image plus an X button, slides up, and slides down after 30 seconds unless closed
 * earlier. Sliding down resets the counter to 1, so the cycle restarts.
 */
package br.com.bratevan.abitrigo2019.model

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.fragment.app.FragmentManager

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Banners
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor
import br.com.bratevan.abitrigo2019.ui.InicioFragment
import br.com.bratevan.abitrigo2019.ui.WebFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.util.Random

class ControladorViewBanner(// View container, Parent onde ficara o banner.
    private val view: RelativeLayout, private val context: Context, fragmentManager: FragmentManager
) {

    /**
     * Set true when the banner is shown and false when X is clicked, so the 30-second task does
     * not dismiss a banner already closed.
     */
    private var BannerVisivel = false

    private fun desfazerViewBanner() {

        view.clearAnimation()
        val animSlideDown =
            AnimationUtils.loadAnimation(context.applicationContext, R.anim.slide_down)
        view.startAnimation(animSlideDown)

        animSlideDown.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            // The counter is reset only here, after the slide-down finishes. A banner that is
            // never dismissed leaves the counter above 4.
            override fun onAnimationEnd(animation: Animation) {

                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                val editor = preferences.edit()
                val cont_banner = 1
                editor.putInt("contagem_banner", cont_banner)
                editor.apply()
                view.visibility = View.GONE

            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
    }

    init {
        val listaBanners = MeuSingleton.getInstance().listaBanners
        var bannerRand: Banners? = null
        if (listaBanners != null) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            // exibe o banner somente depois de 4 chamadas sem exibição.
            var count_banner = preferences.getInt("contagem_banner", 1)
            // With the default of 1, constructions one to four raise the counter to 5, and the
            // fifth construction shows the banner. An empty list with the counter above 4 matches
            // neither branch, so nothing changes.
            if ((listaBanners.isNotEmpty()) and (count_banner > 4)) {

                // nextInt(size) yields 0 to size-1, for example 0, 1 or 2 for three banners. The
                // isNotEmpty check avoids nextInt(0), which throws.
                bannerRand = listaBanners[Random().nextInt(listaBanners.size)]

                // When offline, nothing is shown and the counter stays above 4, so the next online
                // construction shows a banner.
                if (ConexaoInternet(context).isOnline) {

                    var imag = ImageView(context)
                    imag.setBackgroundColor(VerificaColor().getColor(context, R.color.preto))
                    imag.scaleType = ImageView.ScaleType.FIT_CENTER
                    // marg is both subtracted from the screen width for the image and used as the
                    // button width. With widthPixels 1080 and marg 90, the image gets 990 px and
                    // the button 90.
                    val marg = ClasseApoio(context).dipToPixels(30f).toInt()
                    val width = context.resources.displayMetrics.widthPixels
                    val params2 =
                        RelativeLayout.LayoutParams(width - marg, ViewGroup.LayoutParams.MATCH_PARENT)

                    // Define altura inicial do container view.
                    val heightDP = ClasseApoio(context).dipToPixels(60f).toInt()

                    // The cast requires the container's own parent to be a RelativeLayout, since
                    // layoutParams take their type from the parent.
                    val parTen = view.layoutParams as RelativeLayout.LayoutParams
                    parTen.height = heightDP // Define a altura
                    view.layoutParams = parTen

                    view.addView(imag, params2)

                    // Throws if the chosen banner has no imagem.
                    val link = bannerRand.imagem!!

                    val uri = Uri.parse(link)

                    val requestOptions = RequestOptions().fitCenter()

                    Glide.with(context).asGif().load(uri).apply(requestOptions).into(imag)

                    // A val copy gives the listener a non-null Banners, since the nullable var
                    // bannerRand cannot be smart-cast inside it.
                    val banners: Banners = bannerRand

                    imag.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {

                            val fragments = fragmentManager.fragments
                            for (fragment1 in fragments) {
                                // Any visible InicioFragment is flagged with
                                // setVoltouParaInicio("sim") before it is replaced.
                                if (fragment1 is InicioFragment && fragment1.isVisible) {
                                    fragment1.setVoltouParaInicio("sim")
                                }
                            }
                            val webFragment = WebFragment()
                            val args = Bundle()
                            args.putBoolean("MenuIconeAtivo", false)
                            args.putString("url", banners.link)
                            args.putString("semtitulo", "sim")
                            webFragment.arguments = args
                            val transaction =
                                fragmentManager.beginTransaction()
                            // Adding to the back stack lets Back return to the screen that held
                            // the banner.
                            transaction.replace(R.id.frame_container, webFragment)
                            transaction.addToBackStack(null)
                            // Commit a transação.
                            transaction.commit()
                        }
                    })

                    val btBanner = Button(context)
                    val params =
                        RelativeLayout.LayoutParams(marg, ViewGroup.LayoutParams.WRAP_CONTENT)
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, -0x1)
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    btBanner.text = "X"
                    view.addView(btBanner, params)

                    // Clearing the flag first makes the pending 30-second task skip its own
                    // dismissal.
                    btBanner.setOnClickListener {
                        BannerVisivel = false
                        desfazerViewBanner()
                    }

                    // The container may still be GONE from an earlier dismissal, so it is made
                    // visible before sliding up.
                    view.visibility = View.VISIBLE
                    val animSlideUp =
                        AnimationUtils.loadAnimation(context.applicationContext, R.anim.slide_up)
                    view.startAnimation(animSlideUp)

                    BannerVisivel = true

                    Handler().postDelayed({
                        if (BannerVisivel) {
                            desfazerViewBanner()
                        }
                    }, 30000)
                }

            }else if(count_banner <= 4) {
                val editor = preferences.edit()
                // For example, a stored 4 becomes 5, and the next construction shows a banner.
                count_banner += 1
                editor.putInt("contagem_banner", count_banner)
                editor.apply()
            }

        }

    }
}
