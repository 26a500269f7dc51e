/*
 * Single no-argument callback that an implementer uses to react when the note-save button is
 * clicked.
 */
package br.com.bratevan.abitrigo2019.interfaces

interface DelegateNotaSalva {

    fun clicouBotaoSalvarNota()

}
