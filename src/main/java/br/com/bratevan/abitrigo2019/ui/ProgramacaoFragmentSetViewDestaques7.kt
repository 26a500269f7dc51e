/*
 * Click handler that moves pagerP one page back; ViewPager clamps an index below zero to the first
 * page.
 */
package br.com.bratevan.abitrigo2019.ui

import android.view.View
import androidx.viewpager.widget.ViewPager

internal class ProgramacaoFragmentSetViewDestaques7(var pagerP:ViewPager) : View.OnClickListener {

    override fun onClick(p0: View?) {
        pagerP.setCurrentItem(pagerP.currentItem - 1)
    }
}
