/*
 * Orders day strings by their numeric value and reports any day that is not a number through a
 * shared flag.
 */
package br.com.bratevan.abitrigo2019.ui

import kotlin.jvm.internal.Ref

internal class ProgramacaoFragmentAtualizarTela2(var isNumberDayCorrect: Ref.BooleanRef) : Comparator<String?> {
    override fun compare(ddia1: String?, ddia2: String?): Int {
        var dd1 = 0
        var dd2 = 0
        try {
            dd1 = Integer.parseInt(ddia1)
            dd2 = Integer.parseInt(ddia2)
        } catch (exc: NumberFormatException) {
            // A failed parse keeps whatever was parsed before it, so "x" vs "5" gives 0 and "5" vs
            // "x" gives 5.
            isNumberDayCorrect.element = false
        }
        // Subtraction puts "3" before "12", unlike plain text order.
        return dd1 - dd2
    }
}
