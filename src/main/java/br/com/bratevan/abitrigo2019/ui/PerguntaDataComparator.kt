/*
 * Orders questions by their date text, newest first; if either date fails to parse, the pair
 * compares as equal instead of throwing.
 */
package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.bean.Pergunta

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Date
import java.util.Locale

/* classe de comparacao para ordenar perguntas por data, da mais recente para a mais antiga */
internal object PerguntaDataComparator : Comparator<Pergunta> {
    override fun compare(pergunta: Pergunta, pergunta1: Pergunta): Int {
        // A new formatter is built on each call, so comparisons share no parser state.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        var d1: Date? = null
        var d2: Date? = null
        try {
            d1 = sdf.parse(pergunta.data)
        } catch (e: ParseException) {
            e.printStackTrace()
            return 0
        }

        try {
            d2 = sdf.parse(pergunta1.data)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // The operands are swapped to sort in descending order: if the first date is 2019-05-02
        // and the second is 2019-05-01, the result is negative and the first sorts earlier.
        return if (d2 != null) d2.compareTo(d1!!) else 0

    }
}
