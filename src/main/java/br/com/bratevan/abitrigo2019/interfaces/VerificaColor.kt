package br.com.bratevan.abitrigo2019.interfaces

import android.content.Context
import androidx.core.content.ContextCompat

class VerificaColor {

    // Busca a cor da forma certa para a versao do Android do aparelho
    fun getColor(context: Context?, id: Int): Int {
        // A null context throws here, so callers must pass a live one.
        return ContextCompat.getColor(context!!, id)
    }
}
