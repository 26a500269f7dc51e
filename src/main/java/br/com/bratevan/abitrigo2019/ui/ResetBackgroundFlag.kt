/*
 * Runnable that clears the shared appFoiParaBackground flag on MeuSingleton when run.
 */
package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.model.MeuSingleton

internal object ResetBackgroundFlag : Runnable {
    override fun run() {
        MeuSingleton.getInstance().appFoiParaBackground = false
    }
}
