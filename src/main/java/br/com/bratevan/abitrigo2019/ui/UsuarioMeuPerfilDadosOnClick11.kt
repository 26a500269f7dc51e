/*
 * Handles the Graph response to the profile picture request. On success it stores the picture URL
 * on dados and on its usuario, shows the image in ivFoto through Picasso and closes
 * alertDialogDetalhes. On any exception it closes the dialog and, when offline, shows the
 * no-internet notice in a layout chosen by Android version.
 */
package br.com.bratevan.abitrigo2019.ui

import android.os.Build

import androidx.constraintlayout.widget.ConstraintLayout

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.ConexaoInternet

import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.Profile
import com.squareup.picasso.Picasso

internal class UsuarioMeuPerfilDadosOnClick11(private val onClick: UsuarioMeuPerfilDadosOnClick1) : GraphRequest.Callback {

    override fun onCompleted(response: GraphResponse?) {
        val dados = onClick.dados

            try {
                if (response != null && response.getJSONObject().has("picture")) {

                    //Recebe url da imagem de perfil do facebook.
                    dados.urlFotoPerfil = Profile.getCurrentProfile().getProfilePictureUri(200, 200).toString()

                    //Atualiza usuário
                    dados.usuario!!.foto = dados.urlFotoPerfil

                    //Carrega imagem
                    Picasso.get().load(dados.usuario!!.foto)
                            .placeholder(VerificaDrawable().getDrawable(dados.mcontext, R.drawable.foto_padrao))
                            .into(dados.ivFoto)
                    dados.alertDialogDetalhes!!.cancel()
                }

            } catch (e: Exception) {
                // Anything thrown above lands here, such as a null profile or a response without a
                // JSON object.
                dados.alertDialogDetalhes!!.cancel()
                val conexao = ConexaoInternet(dados.mcontext)
                if (!conexao.isOnline()) {
                    // Layout id _21 is used on KitKat (API 19) and above, _16 below it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        val conexao = ConexaoInternet(dados.mcontext)
                        conexao.mostrarAvisoSemInternet(dados.rootview.findViewById(R.id.layoutMeuPerfilDados_21) as ConstraintLayout)
                    } else {
                        val conexao = ConexaoInternet(dados.mcontext)
                        conexao.mostrarAvisoSemInternet(dados.rootview.findViewById(R.id.layoutMeuPerfilDados_16) as ConstraintLayout)
                    }
                }
            }
    }
}
