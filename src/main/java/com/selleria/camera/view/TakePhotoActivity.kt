package com.selleria.camera.view

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import com.selleria.camera.CameraApplication
import java.io.File

/**
 * Tira uma foto com o app de camera do aparelho, gravando-a num arquivo do cache do app, e a passa
 * para CropPhoto. O resultado de CropPhoto (codigo 1111 e a URI content da foto em
 * RESULT_PHOTO_PATH) volta para quem chamou esta tela.
 */
class TakePhotoActivity : Activity() {

    // arquivo onde o app de camera grava a foto
    private var arquivoFoto: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // a tela pode ser recriada enquanto o app de camera esta aberto
            arquivoFoto = savedInstanceState.getString("arquivoFoto")?.let { File(it) }
        } else {
            // Only a first start opens the camera; a recreated screen waits for the result already
            // pending.
            tirarFoto()
        }
    }

    private fun tirarFoto() {
        // The folder must be one the FileProvider's paths cover, or getUriForFile throws.
        val pasta = File(cacheDir, "fotos")
        pasta.mkdirs()
        // The millisecond timestamp gives each shot a new file name, foto_<millis>.jpg.
        arquivoFoto = File(pasta, "foto_" + System.currentTimeMillis() + ".jpg")
        // o app de camera so grava no arquivo atraves de uma URI content do FileProvider
        val uri = FileProvider.getUriForFile(this, "$packageName.camera.fileprovider", arquivoFoto!!)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // Without the write grant the camera app cannot save into the URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivityForResult(intent, REQUEST_CAPTRUE_CODE)
        } catch (e: ActivityNotFoundException) {
            // nenhum app de camera no aparelho
            if (CameraApplication.depuracao) Log.e("TakePhotoActivity", "sem app de camera", e)
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Without this, a screen recreated while the camera was open would not know which file the
        // camera wrote; null when no photo was started.
        outState.putString("arquivoFoto", arquivoFoto?.absolutePath)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // arquivoFoto is null after a recreation that saved no path, and the screen then just
        // closes.
        if (requestCode == REQUEST_CAPTRUE_CODE && resultCode == RESULT_OK && arquivoFoto != null) {
            // foto tirada: segue para o recorte
            val intent = Intent(this, CropPhoto::class.java)
            intent.putExtra("path", arquivoFoto!!.absolutePath)
            startActivityForResult(intent, REQUEST_CROP_CODE)
        } else {
            // recorte pronto (1111) ou cancelado: devolve o resultado a quem chamou
            if (requestCode == REQUEST_CROP_CODE && resultCode == 1111) {
                // Only the crop's 1111 is passed on; any other outcome leaves the default
                // RESULT_CANCELED.
                setResult(1111, data)
            }
            finish()
        }
    }

    companion object {
        /**
         * These request codes tell the camera's answer apart from the crop's in onActivityResult.
         */
        const val REQUEST_CAPTRUE_CODE = 1110
        const val REQUEST_CROP_CODE = 1112
        /**
         * Key under which the caller finds the photo's content URI.
         */
        const val RESULT_PHOTO_PATH = "RESULT_PHOTO_PATH"
    }
}
