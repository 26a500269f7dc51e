package br.com.bratevan.abitrigo2019.ui

import android.os.Bundle
import android.view.View

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.model.ConexaoInternet

/**
 * Evento de click em um destaque da tela inicial que for do tipo video
 */
internal class DestaqueVideoClickListener(
        private val adapter: InicioFragment.PagerDestaquesAdapter,
        private val destaque: InicioFragment.Destaques
) : View.OnClickListener {

    /**
     * Chama a tela para exibir o video compartilhado
     */
    override fun onClick(view: View) {
        val conexao = ConexaoInternet(adapter.fragment.mcontext)
        // Without a connection the click does nothing and no message is shown.
        if (conexao.isOnline) {
            //chama o player de video
            val bundle = Bundle()
            // The player reads the video address from the "urlAnuncio" key.
            bundle.putString("urlAnuncio", destaque.urlVideo)
            val newFragment = PlayerVideoFragment()
            newFragment.arguments = bundle
            val transaction = adapter.fragment.activity!!.supportFragmentManager.beginTransaction()

            //fragment é colocado no frame_container
            transaction.replace(R.id.frame_container, newFragment)

            //adicione o fragmento para dar suporte a navegação
            transaction.addToBackStack("telaprincipal")
            transaction.commit()
        }
    }
}
