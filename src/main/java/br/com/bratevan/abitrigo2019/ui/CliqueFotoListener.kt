/*
 * Click handler that requests the current Facebook user's large profile picture through an
 * asynchronous Graph API GET on me.
 */
package br.com.bratevan.abitrigo2019.ui

import android.os.Bundle
import android.view.View

import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.HttpMethod

internal class CliqueFotoListener(val cadastro: AtividadeCadastro1) : View.OnClickListener{
    override fun onClick(v: View?) {
        val paramsFacebook = Bundle()
        paramsFacebook.putString("fields", "picture.type(large)")
        // The callback receives this listener so it can reach the AtividadeCadastro1 screen it
        // updates.
        GraphRequest(
            AccessToken.getCurrentAccessToken(),
            "me",
            paramsFacebook,
            HttpMethod.GET,
            FotoPerfilCallback(this@CliqueFotoListener)
        ).executeAsync()

    }

}
