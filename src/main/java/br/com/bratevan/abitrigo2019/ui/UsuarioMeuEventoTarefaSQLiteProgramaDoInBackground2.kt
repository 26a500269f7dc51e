/*
 * Orders Programa entries by day, then time, then sub-time, each compared as a case-insensitive
 * string.
 */
package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.bean.Programa

internal object UsuarioMeuEventoTarefaSQLiteProgramaDoInBackground2 : Comparator<Programa> {
        override fun compare(o1: Programa, o2: Programa): Int {

            var comp = o1.dia!!.compareTo(o2.dia!!, ignoreCase = true)
            // Trabalhar a string do horario e subhorario

            if(comp==0){
                comp = o1.horario!!.compareTo(o2.horario!!, ignoreCase = true)
            }
            // Sub-times break ties only when both are non-empty; if either is empty, the entries
            // stay equal. A null dia, horario or subhorario throws via !!.
            if (comp == 0 && !o1.subhorario!!.isEmpty() && !o2.subhorario!!.isEmpty()) {
                comp = o1.subhorario!!.compareTo(o2.subhorario!!, ignoreCase = true)
            }
            return comp

        }
    }
