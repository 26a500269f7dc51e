package br.com.bratevan.abitrigo2019.interfaces

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

class VerificaDrawable {

    // Busca o drawable da forma certa para a versao do Android do aparelho
    fun getDrawable(context: Context?, id: Int): Drawable {
        // Throws on a null context, or when the id yields no drawable.
        return ContextCompat.getDrawable(context!!, id)!!
    }
}
