/*
 * Shows the image file named by the "path" extra in a free-form crop view and returns the crop to
 * the caller. The crop controls are revealed only after the image has loaded. The done button
 * crops the image, stores the bitmap in the shared image store, returns the stored image's string
 * with result code 1111 and closes. Cancel hides the controls and closes without setting a result.
 */
package com.selleria.camera.view

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.selleria.camera.CameraApplication
import com.selleria.camera.R
import com.isseiaoki.simplecropview.CropImageView
import com.isseiaoki.simplecropview.callback.CropCallback
import com.isseiaoki.simplecropview.callback.LoadCallback
import java.io.File

class CropPhoto : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop_photo)

        val path = intent.getStringExtra("path")
        // A missing "path" extra makes the File constructor throw here.
        val uri = Uri.fromFile(File(path))
        findViewById<CropImageView>(R.id.cropImageView)!!.load(uri!!).execute(object : LoadCallback {
            override fun onSuccess() {
                // Shows the crop controls only once the image is in the view.
                findViewById<ConstraintLayout>(R.id.layoutCrop)!!.visibility = View.VISIBLE
            }

            override fun onError(e: Throwable?) {
                Log.i("tag", e!!.message)
            }
        })
        // FREE mode lets the user drag the frame to any aspect ratio.
        findViewById<CropImageView>(R.id.cropImageView)!!.cropMode = CropImageView.CropMode.FREE
        findViewById<ImageButton>(R.id.buttonDone).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                findViewById<CropImageView>(R.id.cropImageView)!!.crop(uri).execute(object : CropCallback {
                    override fun onSuccess(cropped: Bitmap?) {
                        // insertImage returns the new entry's content URI as a string, or null if
                        // storing fails, so callers receive that string rather than a file path.
                        val photo = MediaStore.Images.Media.insertImage(CameraApplication.getCommonLibContext().contentResolver, cropped, "Final", null)
                        // Callers must check for 1111, not RESULT_OK.
                        setResult(1111, Intent().putExtra(TakePhotoActivity.RESULT_PHOTO_PATH, photo))
                        finish()
                    }

                    override fun onError(e: Throwable?) {
                    }
                })
            }
        })

        findViewById<ImageButton>(R.id.buttonCancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<ConstraintLayout>(R.id.layoutCrop)!!.visibility = View.GONE
                finish()
            }
        })
    }
}
