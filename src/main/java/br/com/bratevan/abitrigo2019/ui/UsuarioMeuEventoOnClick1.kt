/*
 * Orders Expositor records alphabetically by company name, ignoring accents and case.
 */
package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.bean.Expositor

import java.text.Normalizer

internal object UsuarioMeuEventoOnClick1 : Comparator<Expositor> {
            override fun compare(e1: Expositor, e2: Expositor): Int {
                //Remover acentos
                val n1 = Normalizer.normalize(e1.empresa, Normalizer.Form.NFD)
                // NFD splits an accented letter into its base letter plus a combining mark.
                // Removing non-ASCII keeps the base, so Éclair compares as Eclair, and characters
                // with no ASCII base vanish.
                val r1 = "[^\\p{ASCII}]".toRegex()
                val strn1 = r1.replace(n1, "")

                val n2 = Normalizer.normalize(e2.empresa, Normalizer.Form.NFD)
                val r2 = "[^\\p{ASCII}]".toRegex()
                val strn2 = r2.replace(n2, "")

                return strn1.compareTo(strn2, ignoreCase = true)
            }
}
