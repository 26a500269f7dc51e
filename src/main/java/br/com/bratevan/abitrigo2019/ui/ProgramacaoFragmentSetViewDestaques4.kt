/*
 * Click handler that moves pagerG one page forward; ViewPager clamps an index past the last page.
 */
package br.com.bratevan.abitrigo2019.ui

import android.view.View
import androidx.viewpager.widget.ViewPager

internal class ProgramacaoFragmentSetViewDestaques4(private var pagerG: ViewPager) : View.OnClickListener {

    override fun onClick(p0: View?) {
        pagerG.setCurrentItem(pagerG.currentItem + 1)
    }
}
