/*
 * Auto-advance step for pagerP: it moves one page, then removes itself from the fragment's
 * handler.
 */
package br.com.bratevan.abitrigo2019.ui

internal class ProgramacaoFragmentSetViewDestaques2OnPageScrollStateChanged1(var outer: ProgramacaoFragmentSetViewDestaques2) : Runnable {
    override fun run() {
        outer.pagerP.setCurrentItem(outer.pagerP.currentItem + 1, true)
        outer.fragment.han!!.removeCallbacks(outer.fragment.r!!)
    }

}
