package br.com.bratevan.abitrigo2019.ui

/**
 * Schedules a single highlight slide on the fragment's handler.
 */
class SetarTelaInicialStarter(val fragment: InicioFragment) : Runnable {


    // agenda a troca de destaque após 5 segundos
    override fun run() {


        // A new slide is stored in fragment.r so the slide can later cancel itself through that
        // field.
        fragment.r = SetarTelaInicialSlide(this)


        // Throws if han is null; the delay is 5000 ms.
        fragment.han!!.postDelayed(fragment.r, 5000)
    }

}
