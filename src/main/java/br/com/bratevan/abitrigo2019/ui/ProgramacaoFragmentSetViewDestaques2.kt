/*
 * Mirror of the pagerG listener for pagerP. When pagerP settles, it wraps the edge copies and
 * brings pagerG to the same index. It then restarts the fragment's shared five-second timer.
 */
package br.com.bratevan.abitrigo2019.ui

import android.os.Handler
import androidx.viewpager.widget.ViewPager

class ProgramacaoFragmentSetViewDestaques2 : ViewPager.OnPageChangeListener {
    var fragment: ProgramacaoFragment
    var pagerP: ViewPager
    var pagerG: ViewPager

    constructor(fragment: ProgramacaoFragment, pagerP: ViewPager, pagerG: ViewPager) {
        this.fragment = fragment
        this.pagerP = pagerP
        this.pagerG = pagerG
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageSelected(position: Int) {}
    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // Endless carousel: jump from the edge copies back to the real items
            if (pagerP.currentItem == 0) pagerP.setCurrentItem(fragment.listaDestaques!!.size - 2, false) else if (pagerP.currentItem == fragment.listaDestaques!!.size - 1) pagerP.setCurrentItem(1, false)
            // The sync comes after the wrap: with 6 items, resting on 5 moves pagerP to 1, and
            // pagerG follows.
            pagerG.setCurrentItem(pagerP.currentItem, true)
            // r must be set whenever han is; the old timer is cancelled before a new one is
            // stored.
            if (fragment.han != null) fragment.han!!.removeCallbacks(fragment.r!!)
            fragment.han = Handler()
            fragment.r = ProgramacaoFragmentSetViewDestaques2OnPageScrollStateChanged1(this)
            fragment.han!!.postDelayed(fragment.r!!, (5 * 1000).toLong())
        }
    }
}
