/*
 * Downloads an image over HTTP and decodes it into a Bitmap. It returns null when decoding
 * produces nothing or when a socket timeout is caught. getBitmapFromURL opens the connection,
 * reads through a buffered stream and closes both streams in its finally block.
 */
package br.com.bratevan.abitrigo2019.interfaces

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

class BitmapImagensFromUrl {


    val TIMEOUT = 2000

    fun getBitmapFromURL(strUrl: String): Bitmap? {
        var connection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var bufferedInputStream: BufferedInputStream? = null
        var btm: Bitmap? = null

        try {
            val url = URL(strUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT
            // The read timeout comes from TIMEOUT: 2000 - 1000 gives 1000 ms, half the connect
            // timeout.
            connection.readTimeout = TIMEOUT - 1000
            connection.connect()
            inputStream = connection.inputStream
            bufferedInputStream = BufferedInputStream(inputStream, 8192)
            btm = BitmapFactory.decodeStream(bufferedInputStream)

        }catch (e: SocketTimeoutException) {

            // Only a timeout is caught, and btm is still null when it is returned. Other
            // exceptions, such as a malformed URL or an IOException, pass to the caller after the
            // finally block runs.
            e.printStackTrace()

        } finally {

            try {
                if (bufferedInputStream != null){bufferedInputStream.close()}

            } catch (e: IOException) {

                e.printStackTrace()

            }

            try {
                if (inputStream != null) {inputStream.close()}

            } catch (e: IOException) {

                e.printStackTrace()

            }

        }

        return  btm
    }



}
