/*
 * Clears the singleton's appFoiParaBackground flag when run; VisualizadorDeFoto sets it to true.
 */
package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.model.MeuSingleton

internal object UsuarioMeuPerfilDadosOnActivityResult1 : Runnable {
    override fun run() {
        MeuSingleton.getInstance().appFoiParaBackground = false
    }
}
