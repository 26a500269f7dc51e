package br.com.bratevan.abitrigo2019.ui

import android.os.Bundle
import android.view.View

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Programa

/**
 * Clique em um item do pager Acontecendo Agora
 */
internal class ProgramaDetalhesClickListener(
        private val adapter: InicioFragment.PagerAcontecendoAgoraAdapter,
        private val programa: Programa
) : View.OnClickListener {

    /**
     * Se clicar em um item, chama tela detalhes do programa
     */
    override fun onClick(view: View) {

        val bundle = Bundle()
        // The details screen reads the program back from the "prg" key, so the key and the
        // Parcelable type must match what it expects.
        bundle.putParcelable("prg", programa)

        val newFragment = ProgramaDetalhesFragment()
        newFragment.arguments = bundle
        val transaction = adapter.fragment.activity!!.supportFragmentManager.beginTransaction()

        //fragment é colocado no frame_container
        transaction.replace(R.id.frame_container, newFragment)
        // With the back stack entry, Back returns to the start screen instead of leaving the
        // activity.
        transaction.addToBackStack(null)
        transaction.commit()
    }

}
