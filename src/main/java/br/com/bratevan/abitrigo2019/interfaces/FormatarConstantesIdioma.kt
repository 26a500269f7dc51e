/*
 * Builds date text for the device language. dataPorExtenso picks the word order and gets the month
 * name from mesPorExtenso. mesPorExtenso maps 1–12 to string resources through the held Context.
 * The year is always written as 2019.
 */
package br.com.bratevan.abitrigo2019.interfaces

import android.content.Context

import br.com.bratevan.abitrigo2019.R

import java.util.Locale

class FormatarConstantesIdioma(context: Context) {

    private val context = context

    fun dataPorExtenso(strDia: String, numeroMes: Int): String {

        val locale = Locale.getDefault()

        // The language is the locale's language code, so the check below does not depend on
        // region.
        val idiomaDoDispositivo = locale.language

        // Any code containing "pt" gets day-first order. For example, strDia "5" with month 3
        // gives "5 de <março text> de 2019". Any other code gives "<month text> 5, 2019".
        if (idiomaDoDispositivo.contains("pt")) {

            return strDia + " de " + mesPorExtenso(numeroMes) + " de 2019"

        }

        return  mesPorExtenso(numeroMes) + " " + strDia + ", 2019"

    }

    fun mesPorExtenso(numeroMes: Int) : String {

        // Stays empty for numbers outside 1..12. dataPorExtenso then returns text with a blank
        // month name, such as "5 de  de 2019".
        var strMes = ""

        when(numeroMes) {
            1 -> strMes = context.resources.getString(R.string.janeiro)
            2 -> strMes = context.resources.getString(R.string.fevereiro)
            3 -> strMes = context.resources.getString(R.string.março)
            4 -> strMes = context.resources.getString(R.string.abril)
            5 -> strMes = context.resources.getString(R.string.maio)
            6 -> strMes = context.resources.getString(R.string.junho)
            7 -> strMes = context.resources.getString(R.string.julho)
            8 -> strMes = context.resources.getString(R.string.agosto)
            9 -> strMes = context.resources.getString(R.string.setembro)
            10 -> strMes = context.resources.getString(R.string.outubro)
            11 -> strMes = context.resources.getString(R.string.novembro)
            12 -> strMes = context.resources.getString(R.string.dezembro)
        }

        return strMes
    }

}
