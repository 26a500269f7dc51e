package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.bean.CustomInicio

/**
 * Comparator para ordenar os itens do inicio pelo campo ordem, em ordem crescente
 */
internal object OrdemInicioComparator : Comparator<CustomInicio> {
    override fun compare(inicio: CustomInicio, inicio1: CustomInicio): Int {
        // Orders by ordem ascending, for example 2 and 5 give -3, so the first one sorts first;
        // both values must be numeric strings.
        return inicio.ordem!!.toInt() - inicio1.ordem!!.toInt()
    }
}
