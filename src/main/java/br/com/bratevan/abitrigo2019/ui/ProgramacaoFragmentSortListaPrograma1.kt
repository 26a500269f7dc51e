/*
 * Sorts programme entries by day, time, sub-time, room and then id, using case-insensitive text
 * compares and falling through to the next key on each tie.
 */
package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.bean.Programa
import java.text.Normalizer

internal object ProgramacaoFragmentSortListaPrograma1 : Comparator<Programa?> {
    override fun compare(programa0: Programa?, programa1: Programa?): Int {
        var valor = programa0!!.dia!!.compareTo(programa1!!.dia!!, ignoreCase = true)
        if (valor == 0) valor = programa0!!.horario!!.compareTo(programa1.horario!!, ignoreCase = true)
        // Sub-times decide the order only when both are non-empty; otherwise the tie passes on to
        // the room.
        if (valor == 0 && programa0.subhorario!!.length > 0 && programa1.subhorario!!.length > 0) valor = programa0.subhorario!!.compareTo(programa1.subhorario!!, ignoreCase = true)
        // Accents are stripped before comparing: NFD splits "Área" into A plus a mark, the mark is
        // removed, and it sorts as "Area".
        if (valor == 0) valor = Normalizer.normalize(programa0!!.sala, Normalizer.Form.NFD).replace("[^\\p{ASCII}]".toRegex(), "")!!.compareTo(Normalizer.normalize(programa1!!.sala, Normalizer.Form.NFD).replace("[^\\p{ASCII}]".toRegex(), "")!!, ignoreCase = true)
        if (valor == 0) valor = programa0.id!!.toInt() - programa1!!.id!!.toInt()
        return valor
    }
}
