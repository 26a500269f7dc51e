package br.com.bratevan.abitrigo2019.model

import android.content.Context

import java.io.DataOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset

/**
 * Esta classe e responsavel por fazer a conexão com o servidor.
 * É composta por Métodos que enviam a requisição para o servidor.
 */
object ConexaoServidor {

    /**
     * Connect timeout in ms. The read timeout is one second shorter, 9000 ms.
     */
    private val HTTP_TIMEOUT = 10000

    /**
     * Com a propriedade "servidor" (ex.: -Dservidor=http://127.0.0.1:8099) a requisição vai para
     * esse servidor, mantendo o caminho e a consulta da URL; sem ela, a URL fica como está.
     */
    private fun enderecoNoServidor(urlStr: String): String {
        val servidor = System.getProperty("servidor") ?: return urlStr
        return servidor + URL(urlStr).file
    }

    /**
     * Método para realizar a conexão com o servidor.
     * Neste método é passado como parâmetro a URL de destino e um HashMap contendo todos
     * os parâmetros que serão enviados para o servidor.
     * @param urlStr URL para o Servidor.
     * @param params Map Organizado por clave-valor contendo parâmetros que serão importantes para o servidor.
     * @param context Referencia do Contexto do Android.
     * @return Resposta do Servidor em String.
     */
    fun executaHttpPostParametros(urlStr: String, params: Map<String, Any>, context: Context): String {
        val saida: String
        // Offline returns a readable message instead of throwing. Callers must compare the
        // returned text to tell it apart from a server reply.
        if (!ConexaoInternet(context).isOnline) {
            return "Você não está conectado à internet"
        } else {
            try {
                /* faz a conexão com o servidor */
                val url = URL(enderecoNoServidor(urlStr))
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = HTTP_TIMEOUT
                connection.readTimeout = HTTP_TIMEOUT - 1000

                val paramsString = StringBuilder()
                // Joins the pairs as key=value with '&', each side URL-encoded as UTF-8, using
                // toString() of any value type. Example: {"a" to "x y", "b" to 2} gives
                // "a=x+y&b=2".
                for ((key, value1) in params) {
                    val value = value1.toString()
                    if (paramsString.isNotEmpty()) {
                        paramsString.append('&')
                    }
                    paramsString.append(URLEncoder.encode(key, "UTF-8"))
                    paramsString.append('=')
                    paramsString.append(URLEncoder.encode(value, "UTF-8"))
                }
                // Content-Length is taken from the encoded bytes, not from the character count.
                val params_bytes = paramsString.toString().toByteArray(Charset.forName("UTF-8"))

                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded")
                connection.setRequestProperty("Content-Length",
                    params_bytes.size.toString())
                connection.doOutput = true
                // The body must be written before inputStream is read, since reading the response
                // completes the request.
                connection.outputStream.write(params_bytes)

                saida = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }

            } catch (erro: Exception) {
                // A bad URL, a timeout or a non-2xx status (inputStream throws) all collapse into
                // "erro".
                return "erro"
            }

        }
        return saida.toString()
    }

    /**
     *  Método para realizar a conexão com o servidor.
     *  Neste método é passado como parâmetro a URL de destino, um HashMap contendo todos
     *  os parâmetros que serão enviados para o servidor e a imagem que será enviada.
     *  @param urlStr URL para o Servidor.
     *  @param params Map Organizado por clave-valor contendo parâmetros que serão importantes para o servidor.
     *  @param arrayBitmap Imagem que será enviada para servidor.
     *  @param context Referencia do Contexto do Android.
     *  @return Resposta do Servidor em String.
     */
    fun executaHttpPostParametrosImagemStrings(
        urlStr: String,
        params: Map<String, Any>,
        arrayBitmap: ByteArray?,
        context: Context
    ): String {

        val saida: String
        val inputStream: InputStream
        val dos: DataOutputStream? // output stream to server
        val boundary = "0xKhTmLbOuNdArY"
        // Multipart headers, blank lines and boundaries must be separated by CRLF.
        val LINE_FEED = "\r\n"

        if (!ConexaoInternet(context).isOnline) {
            return "Você não está conectado à internet"
        } else {
            try {
                /* faz a conexão com o servidor */
                val url = URL(enderecoNoServidor(urlStr))
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = HTTP_TIMEOUT
                connection.readTimeout = HTTP_TIMEOUT - 1000

                connection.doInput = true // permite inputs
                connection.doOutput = true // permite outpus
                connection.useCaches = false // não usa cache

                connection.requestMethod = "POST"

                connection.setRequestProperty("Connection", "Keep-Alive")
                connection.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=" + boundary)

                dos = DataOutputStream(connection.outputStream)

                /* envia imagem para o servidor */
                if (arrayBitmap != null && arrayBitmap.isNotEmpty()) {
                    dos.writeBytes("--" + boundary + LINE_FEED)
                    dos.writeBytes("Content-Disposition: form-data; name=\"userfile\";filename=\".jpeg\"" + LINE_FEED)
                    dos.writeBytes("Content-Type: image/jpeg " + LINE_FEED)
                    dos.writeBytes(LINE_FEED)
                    dos.write(arrayBitmap)
                    dos.writeBytes(LINE_FEED)
                }

                /*envia parâmetros para o servidor*/
                for (clave in params.keys) {
                    // Every value must be a non-null String. Another type throws
                    // ClassCastException and null fails at !!, and both end as "erro".
                    val valor = params[clave] as String?
                    dos.writeBytes("--" + boundary + LINE_FEED)
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + clave + "\"" + LINE_FEED)
                    dos.writeBytes("Content-Type: text/plain; charset=UTF-8" + LINE_FEED)
                    val valorBytes = valor!!.toByteArray(Charset.forName("UTF-8"))
                    // The length is taken from the UTF-8 encoded bytes written below.
                    dos.writeBytes("Content-Length: " + valorBytes.size + LINE_FEED)
                    dos.writeBytes(LINE_FEED)
                    dos.write(valorBytes)
                    dos.writeBytes(LINE_FEED)
                }

                // The closing boundary "--boundary--" marks the end of the last part.
                dos.writeBytes("--" + boundary + "--" + LINE_FEED)

                dos.flush()
                // Closing the stream finishes the body before the response is read.
                dos.close()

                /* recebe a resposta do servidor*/
                inputStream = connection.inputStream

                saida = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // Faz o fechamento da conexão.
                connection.disconnect()


            } catch (erro: Exception) {
                return "erro"
            }

            return saida
        }
    }


}
