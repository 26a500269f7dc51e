/*
 * Auto-advance step for pagerG: it moves one page, and the resulting idle state schedules the next
 * step.
 */
package br.com.bratevan.abitrigo2019.ui

internal class ProgramacaoFragmentSetViewDestaques1OnPageScrollStateChanged1(var outer: ProgramacaoFragmentSetViewDestaques1) : Runnable {
    override fun run() {
        outer.pagerG.setCurrentItem(outer.pagerG.currentItem + 1, true)
        outer.fragment.han!!.removeCallbacks(outer.fragment.r!!)
    }

}
