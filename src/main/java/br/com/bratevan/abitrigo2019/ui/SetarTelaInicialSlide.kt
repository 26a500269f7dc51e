/*
 * Runnable that SetarTelaInicialStarter posts after five seconds. It advances the fragment's
 * destaques ViewPager one page with a smooth scroll, then removes any pending posts of fragment.r
 * from fragment.han.
 */
package br.com.bratevan.abitrigo2019.ui

import android.view.View

import androidx.viewpager.widget.ViewPager

import br.com.bratevan.abitrigo2019.R

internal class SetarTelaInicialSlide(private val starter: SetarTelaInicialStarter) : Runnable {

    // avança para o próximo destaque e cancela o agendamento pendente
    override fun run() {

        val vpdestaques = starter.fragment.viewdestaques!!.findViewById<View>(R.id.viewPagerdestaques) as ViewPager
        vpdestaques.setCurrentItem((starter.fragment.viewdestaques!!.findViewById<View>(R.id.viewPagerdestaques) as ViewPager).currentItem + 1, true)

        if (starter.fragment.han != null) {
            starter.fragment.han!!.removeCallbacks(starter.fragment.r)
        }
    }
}
