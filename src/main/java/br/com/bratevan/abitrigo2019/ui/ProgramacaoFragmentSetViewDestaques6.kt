/*
 * Click handler that moves pagerP one page forward; ViewPager clamps an index past the last page.
 */
package br.com.bratevan.abitrigo2019.ui

import android.view.View
import androidx.viewpager.widget.ViewPager

internal class  ProgramacaoFragmentSetViewDestaques6(var pagerP:ViewPager) : View.OnClickListener {

    override fun onClick(p0: View?) {
        pagerP.setCurrentItem(pagerP.currentItem + 1)
    }
}
