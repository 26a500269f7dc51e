/*
 * Opens the highlight whose index in listaDestaques is stored as an Int tag on the clicked view.
 */
package br.com.bratevan.abitrigo2019.ui

import android.view.View

internal class ProgramacaoFragmentPagerDestaquesAdapterInstantiateItem2(var adapter: ProgramacaoFragment.PagerDestaquesAdapter) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.fragment.clicouItemPrograma(adapter.fragment.listaDestaques!!.get((v!!.tag as Int?)!!))
    }
}
