/*
 * Starts the auto-advance cycle by storing a two-pager step in fragment.r and posting it after
 * 5000 ms on fragment.han, which must exist.
 */
package br.com.bratevan.abitrigo2019.ui

import androidx.viewpager.widget.ViewPager

internal class ProgramacaoFragmentSetViewDestaques3(var fragment: ProgramacaoFragment, var pagerP: ViewPager, var pagerG:ViewPager) : Runnable {
    override fun run() {
        fragment.r = ProgramacaoFragmentSetViewDestaques31(this)
        fragment.han!!.postDelayed(fragment.r!!, (5 * 1000).toLong())

    }

}
