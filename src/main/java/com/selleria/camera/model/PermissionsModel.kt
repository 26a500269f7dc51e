package com.selleria.camera.model

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Confere as permissoes que o modulo da camera precisa.
 */
class PermissionsModel(private val context: Context) {

    /**
     * Callback for checkCameraPermission; it gets true only when the permission was already
     * granted.
     */
    interface PermissionListener {
        fun onPermission(result: Boolean)
    }

    /**
     * Responde true se a permissao da camera ja foi concedida; senao pede a permissao ao usuario
     * (quando o contexto for uma Activity) e responde false.
     */
    fun checkCameraPermission(listener: PermissionListener) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermission(true)
        } else {
            // Only an Activity can show the request; any other context just gets false.
            if (context is Activity) {
                ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.CAMERA), REQUEST_PERMISSION_CAMERA)
            }
            // False is reported at once, before the user answers; the answer arrives in the
            // Activity's onRequestPermissionsResult with code 1120.
            listener.onPermission(false)
        }
    }

    companion object {
        const val REQUEST_PERMISSION_CAMERA = 1120
    }
}
