package com.selleria.camera

import android.app.Application
import android.content.Context

/**
 * Inicializacao do modulo da camera: guarda o contexto da aplicacao, usado pelas telas do modulo
 * para gravar e ler as fotos.
 */
object CameraApplication {

    /**
     * Reading this through getCommonLibContext before init runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var contexto: Context

    // com depuracao ligada o modulo registra no log as falhas ao tirar a foto
    var depuracao = false

    // chamado uma vez, no onCreate da Application do app
    @JvmStatic
    fun init(application: Application, depuracao: Boolean) {
        // The application context lives as long as the process, so keeping it here holds no
        // screen.
        contexto = application.applicationContext
        this.depuracao = depuracao
    }

    @JvmStatic
    fun getCommonLibContext(): Context {
        return contexto
    }
}
