/*
 * Handles the Graph response for the profile picture. It reads picture.data.url, stores it on the
 * AtividadeCadastro1 screen and its usuario, loads it into ivFoto with Picasso and closes
 * alertDialogDetalhes.
 */
package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.ConexaoInternet

import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.squareup.picasso.Picasso

internal class FotoPerfilCallback(private val listener: CliqueFotoListener) : GraphRequest.Callback {
    override fun onCompleted(response: GraphResponse?) {


        if (response != null) {
        try {


            val jsonObject = response.jsonObject

            // A response without a picture field leaves the photo and the dialog untouched.
            if (jsonObject.has("picture")) {
                listener.cadastro.urlFotoPerfil =
                    jsonObject.getJSONObject("picture").getJSONObject("data")
                        .getString("url")

                listener.cadastro.usuario!!.foto = listener.cadastro.urlFotoPerfil

                Picasso.get().load(listener.cadastro.usuario!!.foto)
                    .error(VerificaDrawable().getDrawable(listener.cadastro, R.drawable.foto_padrao))
                    .into(listener.cadastro.ivFoto)


                listener.cadastro.alertDialogDetalhes!!.cancel()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            listener.cadastro.alertDialogDetalhes!!.cancel()
            ConexaoInternet(listener.cadastro).mostrarAvisoSemInternet(listener.cadastro.layoutmaster!!)
        }

    }


}
}
