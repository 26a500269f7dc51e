package br.com.bratevan.abitrigo2019.ui

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.MenuApp
import br.com.bratevan.abitrigo2019.model.MeuSingleton

/**
 * Evento de click em um destaque da tela inicial que for do tipo FRAGMENT
 */
internal class DestaqueFragmentClickListener(
        private val adapter: InicioFragment.PagerDestaquesAdapter, private val destaque: InicioFragment.Destaques
) : View.OnClickListener {

    /**
     * Clique destaque chama o fragment indicado no destaque, obs: vai pro backstack alem de definir o titulo da barra
     */
    override fun onClick(view: View) {
        // Any failure, such as an unknown class name or a missing menu list, is swallowed and the
        // click is ignored.
        try {
            MeuSingleton.instance.veioDaTelaInicialOuMenu = true // define q vc esta vindo de um evento de clique em destaque em inicio ou menu

            // The fragment is built by reflection from its class name, so nomeFragmentAd must
            // match a class in this package with a no-argument constructor.
            val fragment = Class.forName("br.com.bratevan.abitrigo2019.ui." + destaque.nomeFragmentAd).newInstance()


            val bundle = Bundle()
            // Tells the opened screen that it was not opened from the menu icon.
            bundle.putBoolean("MenuIconeAtivo", false)

            // For the connections screen the initial value must be a number and is passed as the
            // starting tab; a non-numeric or null value ends up in the catch below.
            if (destaque.nomeFragmentAd == "UsuarioConexoes") {//define a aba inicial da tela de conexoes
                bundle.putInt("tabconexões", destaque.valueinicial!!.toInt())
            } else if (destaque.keyinicial != "") {
                // Any other destination gets the optional key and value as a string argument; an
                // empty key means no extra argument.
                bundle.putString(destaque.keyinicial, destaque.valueinicial)
            }

            (fragment as Fragment).arguments = bundle

            val transaction = adapter.fragment.activity!!.supportFragmentManager.beginTransaction()
            //fragment é colocado no frame_container
            transaction.replace(R.id.frame_container,
                    fragment,
                    destaque.nomeFragmentAd)//Tag usada para identificar o fragment

            //adicione o fragmento para dar suporte a navegação
            transaction.addToBackStack(null)
            transaction.commit()


            // The bar title is taken from the first menu entry with the same fragment name; if
            // none matches, the title stays unchanged.
            for (item in MeuSingleton.instance.listaMenu!!) {
                item as MenuApp
                if (item.nomeFragmentAd != null && item.nomeFragmentAd == destaque.nomeFragmentAd) {
                    MeuSingleton.instance.tituloBarra = item.tituloBarra
                    break
                }
            }
        } catch (e: Exception) {
        }

    }
}
