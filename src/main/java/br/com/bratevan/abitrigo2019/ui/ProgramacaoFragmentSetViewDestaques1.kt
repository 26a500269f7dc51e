/*
 * Keeps the two highlight pagers in step and re-arms auto-advance whenever pagerG comes to rest.
 * After wrapping pagerG, it moves pagerP to the same index. It then replaces the fragment's shared
 * han and r with a fresh five-second timer.
 */
package br.com.bratevan.abitrigo2019.ui

import android.os.Handler
import androidx.viewpager.widget.ViewPager

class ProgramacaoFragmentSetViewDestaques1 : ViewPager.OnPageChangeListener {
    var fragment: ProgramacaoFragment
    var pagerG: ViewPager
    var pagerP: ViewPager

    constructor(fragment: ProgramacaoFragment, pagerG: ViewPager, pagerP: ViewPager) {
        this.fragment = fragment
        this.pagerG = pagerG
        this.pagerP = pagerP
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // Endless carousel: jump from the edge copies back to the real items
            if (pagerG.currentItem == 0) pagerG.setCurrentItem(fragment.listaDestaques!!.size - 2, false) else if (pagerG.currentItem == fragment.listaDestaques!!.size - 1) pagerG.setCurrentItem(1, false)
            // This runs after the wrap so pagerP receives the real index; with 6 items, resting on
            // 0 sends both pagers to 4.
            pagerP.setCurrentItem(pagerG.currentItem, true)
            // Cancelling first stops an earlier timer from firing alongside the new one.
            if (fragment.han != null) fragment.han!!.removeCallbacks(fragment.r!!)
            fragment.han = Handler()
            fragment.r = ProgramacaoFragmentSetViewDestaques1OnPageScrollStateChanged1(this)
            fragment.han!!.postDelayed(fragment.r!!, (5 * 1000).toLong())
        }
    }

}
