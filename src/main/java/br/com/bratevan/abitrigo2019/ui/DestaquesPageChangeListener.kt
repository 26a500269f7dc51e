/*
 * Makes the highlights pager loop and advance by itself: whenever scrolling settles, an edge page
 * is swapped without animation for its inner counterpart, then a five-second timer kept in the
 * fragment's han and r fields moves one page forward, which settles the pager again and re-arms
 * the timer.
 */
package br.com.bratevan.abitrigo2019.ui

import android.os.Handler

import androidx.viewpager.widget.ViewPager

/**
 * Vai mudando de posicao de 5 em 5seg
 */
class DestaquesPageChangeListener(
        private val adapter: InicioFragment.PagerDestaquesAdapter,
        private val pager: ViewPager
) : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            val pageIndex = pager.currentItem

            // With five items, settling on index 0 jumps to 3, and settling on index 4 jumps to 1.
            if (pageIndex == 0) {
                pager.setCurrentItem(adapter.fragment.arrayListDestaques!!.size - 2, false)
            } else if (pageIndex == adapter.fragment.arrayListDestaques!!.size - 1) {
                pager.setCurrentItem(1, false)
            }

            // Cancels the pending advance first, so only one timer stays queued.
            adapter.fragment.han!!.removeCallbacks(adapter.fragment.r)
            adapter.fragment.han = Handler()
            adapter.fragment.r = Runnable {
                pager.setCurrentItem(pager.currentItem + 1,
                        true)

                adapter.fragment.han!!.removeCallbacks(adapter.fragment.r)
            }
            adapter.fragment.han!!.postDelayed(adapter.fragment.r, 5000)
        }
    }
}
