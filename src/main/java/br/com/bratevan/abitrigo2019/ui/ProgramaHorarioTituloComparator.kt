/*
 * Sorts programs by horario, breaking ties by titulo; a null horario, or a null titulo when
 * horario ties, throws.
 */
package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.bean.Programa

import java.util.Comparator

internal object ProgramaHorarioTituloComparator : Comparator<Programa> {
    override fun compare(programa: Programa, programa1: Programa): Int {
        var c: Int = (programa.horario!!).compareTo(programa1.horario!!)
        if (c == 0)
            c = (programa.titulo!!).compareTo(programa1.titulo!!)
        return c
    }
}
