/*
 * Sorts programs by dia, then horario, then titulo; each later key is used only on a tie, and a
 * null key that is reached throws.
 */
package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.bean.Programa

import java.util.Comparator

internal object ProgramaDiaHorarioTituloComparator : Comparator<Programa> {
    override fun compare(programa: Programa, programa1: Programa): Int {
        var c: Int = (programa.dia!!).compareTo(programa1.dia!!)
        if (c == 0)
            c = (programa.horario!!).compareTo(programa1.horario!!)
        if (c == 0)
            c = (programa.titulo!!).compareTo(programa1.titulo!!)
        return c
    }
}
