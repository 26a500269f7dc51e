/*
 * Advances both pagers one page together, then removes itself from han if a handler still exists;
 * the idle listeners schedule later steps.
 */
package br.com.bratevan.abitrigo2019.ui

internal class ProgramacaoFragmentSetViewDestaques31(var outer: ProgramacaoFragmentSetViewDestaques3) : Runnable {
    override fun run() {
        outer.pagerP.setCurrentItem(outer.pagerP.currentItem + 1, true)
        outer.pagerG.setCurrentItem(outer.pagerG.currentItem + 1, true)
        if (outer.fragment.han != null) {
            outer.fragment.han!!.removeCallbacks(outer.fragment.r!!)
        }
    }

}
