/*
 * On click, requests the current user's large picture from the Facebook Graph API and hands the
 * answer to UsuarioMeuPerfilDadosOnClick11.
 */
package br.com.bratevan.abitrigo2019.ui

import android.os.Bundle
import android.view.View

import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.HttpMethod

internal class UsuarioMeuPerfilDadosOnClick1 internal constructor(val dados: UsuarioMeuPerfilDados) : View.OnClickListener {

    override fun onClick(v: View) {
        val parameters = Bundle()
        parameters.putString("fields", "picture.type(large)")
        // executeAsync keeps the network call off the main thread; the callback reaches dados
        // through this listener.
        GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "me",
                parameters,
                HttpMethod.GET,
                UsuarioMeuPerfilDadosOnClick11(this)
        ).executeAsync()
    }
}
