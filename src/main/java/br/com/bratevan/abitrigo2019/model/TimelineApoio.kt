/*
 * Supports a timeline screen. It formats how long ago a post was made, binds like buttons to their
 * counts and to the locally stored like state, sends likes to the server on a background task, and
 * turns comment JSON into ComentarioTimeline objects. A TimelineApoio holds a context and a
 * delegate, and both the button click handlers and the nested AsyncTask report back only through
 * that delegate. For that reason, setListener must be called before any click or like task runs.
 * TarefaBDCurtirPost reaches its TimelineApoio through a weak reference, records a successful like
 * in the local database, and then calls tarefaCurtirTerminou. Two further methods escape and
 * unescape characters outside ASCII in strings.
 */
package br.com.bratevan.abitrigo2019.model

import android.content.Context
import android.os.AsyncTask
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.ComentarioTimeline
import br.com.bratevan.abitrigo2019.bean.Timeline
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException

/**
 * Funcoes de apoio da timeline: curtidas, tempo decorrido dos posts
 * e conversao dos comentarios recebidos em json.
 */

class TimelineApoio(context: Context?) {

    /**
     * Context used for string resources, shared preferences and the local database; every use goes
     * through !!, so a null context passed to the constructor throws on first use.
     */
    private var mcontext:Context? = null

    /**
     * Unknown JSON keys are ignored, so comment objects from the server can carry extra fields
     * such as dicVisitante without readValue failing.
     */
    private val objectMapper = ObjectMapper().apply {
        // inicializando o objeto usado para deserializar json em objetos
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false)
    }

    init {
        mcontext = context
    }

    /**
     * Stays null until setListener is called; the click handlers and the like task call it with
     * !!, so they throw if no listener was set.
     */
    private var listener:TimelineApoioDelegate? = null

    fun setListener(listener:TimelineApoioDelegate) {
        this.listener = listener
    }

    /**
     * Callbacks through which the bound buttons and TarefaBDCurtirPost hand events and results
     * back to the screen.
     */
    interface TimelineApoioDelegate{
        fun clicouNumCurtidas(it: View)
        fun clicouBtCoracao(it: View)
        fun resultadoCurtirComentario(meuUsuario:Usuario, nCurtidas:String)
        fun resultadoCurtirPost(meuUsuario:Usuario, nCurtidas:String)
        fun tarefaCurtirTerminou()
    }

    fun encodeToNonLossyAscii(original: String):String {
        // testa se o US-ASCII pode conter toda a informacao do original
        val enconding_test = Charset.forName("US-ASCII").newEncoder()
        if (enconding_test.canEncode(original)) {
            // retorne a string original
            return original
        }
        // caso contrario, codifique certos caracteres usando um escape unicode.
        val result = StringBuffer()
        for (ch in original) {
            // Values from 128 to 255 always have exactly three octal digits (200 to 377), which is
            // the length UNICODE_OCT_PATTERN matches.
            if (ch.toInt() < 128) {
                // caracteres basicos podem ser codificados como estao
                result.append(ch)
            }
            else if (ch.toInt() < 256) {
                // caracteres no latim usam octal
                val octal = Integer.toOctalString(ch.toInt())
                result.append("\\")
                result.append(octal)
            }
            else {
                // todos os outros caracteres usam unicode escaping
                val hex = Integer.toHexString(ch.toInt())
                result.append("\\u")
                result.append(hex)
            }
        }
        return result.toString()
    }

    /**
     * Reverses the escaping in two passes: first backslash-u plus four hex digits, then backslash
     * plus three octal digits, each replaced by the character with that code. For example,
     * "caf\351" becomes "café".
     */
    fun decodeFromNonLossyAscii(original: String): String {
        val m = UNICODE_HEX_PATTERN.matcher(original)
        val buf = StringBuffer(original.length)

        while (m.find()) {
            m.appendReplacement(buf, Character.toString(
                    Integer.parseInt(m.group(1), 16).toChar()))
        }

        // Copies the text after the last hex match; without this, the rest of the string would be
        // lost before the octal pass.
        m.appendTail(buf)

        // The octal pass runs on the output of the hex pass, not on the original string.
        val m2 = UNICODE_OCT_PATTERN.matcher(buf.toString())
        val buf2 = StringBuffer(buf.toString().length)

        while (m2.find()) {
            m2.appendReplacement(buf2, Character.toString(
                    Integer.parseInt(m2.group(1), 8).toChar()))
        }

        m2.appendTail(buf2)

        return buf2.toString()
    }

    /**
     * os padroes a seguir sao usados na funcao decodeFromNonLossyAscii
     **/
    private val UNICODE_HEX_PATTERN = Pattern.compile("\\\\u([0-9A-Fa-f]{4})")
    /**
     * Both patterns are initialized during construction, so they are ready by the time either
     * decoding pass runs. This one matches a backslash followed by exactly three octal digits.
     */
    private val UNICODE_OCT_PATTERN = Pattern.compile("\\\\([0-7]{3})")

    // retorna o tempo decorrido desde strData (UTC) em dias, horas, minutos ou segundos
    fun handleTimer(strData:String):String{
        // Timestamps are read as UTC in the form yyyy-MM-dd HH:mm:ss; text that does not fit makes
        // parse throw ParseException.
        var parser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        parser.timeZone = TimeZone.getTimeZone("UTC")
        var date2 = parser.parse(strData)

        var Today = Date().time

        var horaPar = date2!!.time
        var diff = Today - horaPar
        var oneSeg:Long = 1000
        var oneMinute:Long = 60*oneSeg
        var oneHour:Long = 60*oneMinute
        var oneDay:Long = 24*oneHour

        // Breaks the elapsed milliseconds into days, hours, minutes and seconds, and returns only
        // the largest non-zero unit. For example, 90,061,000 ms is 1d 1h 1m 1s and gives "1d". A
        // future time, or less than one second, returns "".
        if (diff > 0){
            var dias = diff/oneDay
            diff = diff % oneDay

            var horas = diff/oneHour
            diff = diff % oneHour

            var minutos = diff/oneMinute
            diff = diff % oneMinute

            var segundos = diff/oneSeg

            if (dias.toInt() > 0){
                return "$dias" + "d"
            }else if(horas.toInt() > 0){
                return "$horas" + "h"
            }else if(minutos.toInt() > 0){
                return "$minutos" + "m"
            }else if(segundos.toInt() > 0){
                return "$segundos" + "s"
            }
        }
        return ""
    }

    /**
     * Binds one row's heart and count buttons. It takes the count from nCurtidas when given, and
     * otherwise from the size of the post's like list, or the comment's when post is null.
     */
    fun setBotaoCurtida(btcoracao:ImageButton,
                        btcurtidas:Button,
                        posicao:Int,
                        post:Timeline?,
                        cmt:ComentarioTimeline?,
                        nCurtidas:String?) {

        var ncurtidas = nCurtidas ?: (if (post != null) post.listaCurtidas!! else cmt!!.listaCurtidas!!).size.toString()

        // Counts longer than three digits are passed to arredondarNumero4Digitos before display.
        if (ncurtidas.length > 3) { ncurtidas = ClasseApoio(mcontext).arredondarNumero4Digitos(ncurtidas) }
        // Negative counts are shown as "0".
        if (ncurtidas!!.toInt() <= 0){ ncurtidas = "0" }

        // The count is captured here, so the count button's click handler uses the value from the
        // time of binding.
        val numeroCurtidas = ncurtidas.toInt()

        // Uses the plural string only when the count is above 1, so both 0 and 1 take the
        // singular.
        btcurtidas.text = "$ncurtidas" + mcontext!!.resources.getString((if (ncurtidas.toInt() > 1) R.string._curtidas else R.string._curtida))

        var dbAdap = DBAdapter(mcontext!!)

        // The highlighted state comes from the local database, checked by post id, or by comment
        // id when there is no post.
        btcoracao.isSelected = if(post != null) dbAdap.postEstaCurtido(post.id!!)
        else dbAdap.comentarioEstaCurtido(cmt!!.id!!)

        btcurtidas.isSelected = btcoracao.isSelected

        // The row position is stored in both tags, so the listener can tell from the clicked view
        // which row was tapped.
        btcoracao.tag = posicao
        btcurtidas.tag = posicao
        btcoracao.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        listener!!.clicouBtCoracao(v)
                    }
                }
        )
        btcurtidas.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // A tap on the count is forwarded only when there is at least one like.
                        if (numeroCurtidas > 0) {
                            listener!!.clicouNumCurtidas(v)
                        }
                }
        })

    }

    /**
     * Tarefa que envia ao servidor a curtida de um post ou comentario,
     * registra a curtida no banco local e avisa o listener com o resultado.
     */
    class TarefaBDCurtirPost(fragment:TimelineApoio,
                             private val idPost:Int,
                             private val idComentario:Int): AsyncTask<Unit,Unit,String>(){

        // referencia fraca ao apoio

        private val fragmentTAW = WeakReference(fragment)

        override fun doInBackground(vararg params: Unit?): String {

            // Throws if the TimelineApoio has already been garbage-collected, because the task
            // holds it only weakly.
            val fragment = fragmentTAW.get()!!

            val sharedPreferences = fragment.mcontext!!.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE)

            val paramtrosPRequest = mutableMapOf<String,Any>()
            paramtrosPRequest.put("condicao","curtir")
            paramtrosPRequest.put("tabelaCurtidas","abitrigo2019_curtidas_posts_comentarios")
            // The visitor id comes from the idLogin value in the UsuarioInfo preferences,
            // defaulting to "" when absent.
            paramtrosPRequest.put("id_visitante",sharedPreferences.getString("idLogin","")!!)
            paramtrosPRequest.put("id_post",idPost)
            paramtrosPRequest.put("id_comentario",idComentario)

            // Both ids are always sent; the one not in use is 0, as the checks in onPostExecute
            // expect.
            return ConexaoServidor.executaHttpPostParametros("http://www.appserver.example/app/config/telainicial2019v2.php",paramtrosPRequest,fragment.mcontext!!)

        }

        /**
         * Cancellation also ends with tarefaCurtirTerminou, so the listener is told on every path.
         */
        override fun onCancelled() {
            super.onCancelled()
            acabouRequisicao()
        }

        private fun acabouRequisicao(){
            val fragment = fragmentTAW.get()!!

            fragment.listener!!.tarefaCurtirTerminou()
        }

        override fun onPostExecute(resultadoServidor: String?) {
            super.onPostExecute(resultadoServidor)

            // An error reply or the no-connection message only ends the request, without touching
            // the database or the result callbacks.
            if (resultadoServidor == "erro" || resultadoServidor == "Você não está conectado à internet") {
                acabouRequisicao()
                return
            }

            // The reply counts as a success whenever it contains "sucesso"; the rest of the reply
            // becomes the new count, so "sucesso12" is passed on as "12".
            if(resultadoServidor!!.contains("sucesso")){
                val fragment = fragmentTAW.get()!!

                val idDeMeuUsuario = ClasseApoio(fragment.mcontext).idDeLogin()

                val dbmanager = DBAdapter(fragment.mcontext!!)

                // Throws if the logged-in user is not in the local database.
                val meuUsuario = dbmanager.buscarUsuario(idDeMeuUsuario)!!
                // A new Usuario carrying only the id, name, photo, company and job title is handed
                // to the listener.
                val meuUsuarioCurtida = Usuario()

                meuUsuarioCurtida.id = meuUsuario.id
                meuUsuarioCurtida.nome = meuUsuario.nome
                meuUsuarioCurtida.foto = meuUsuario.foto
                meuUsuarioCurtida.empresa = meuUsuario.empresa
                meuUsuarioCurtida.cargo = meuUsuario.cargo

                // A non-zero idPost takes precedence; the comment branch runs only when idPost is
                // 0.
                if (idPost != 0){

                    dbmanager.clicouPostCurtida(idPost.toString())

                    fragment.listener!!.resultadoCurtirPost(meuUsuarioCurtida,resultadoServidor.replace("sucesso",""))

                }else if (idComentario != 0){

                    dbmanager.clicouComentarioCurtida(idComentario.toString())

                    fragment.listener!!.resultadoCurtirComentario(meuUsuarioCurtida,resultadoServidor.replace("sucesso",""))

                }

            }

            // Runs after every reply that reaches this point, whether it was a success or not.
            acabouRequisicao()

        }

    }

    /**
     * Essa funcao recebendo o array deserializado pela primeira vez
     * por JSONDecoder transforma o jsonarray em arraylist de
     * Comentario Timeline, coverndo o jsonObject so campo "dicVisitante"
     * para um objeto usuario pois como devido a biblioteca Jackson nao conseguir
     * encontrar uma chave/atributo compativel com o valor da propriedade serializada
     * foi necessario converter esse objeto "dicVisitante" manualmente para usuario
     * caso contrario o sistema de comentaros nao conseguiria esibir o nome e foto
     * de quem postou o comentario.
     */
    @Throws(IOException::class, JSONException::class)
    fun setListaComentariosDeJsonArray(arrayJsonComentarios:JSONArray):ArrayList<ComentarioTimeline>{
        // Builds one ComentarioTimeline for each array element, in the same order; an empty array
        // gives an empty list.
        var arrayComments:ArrayList<ComentarioTimeline> = arrayListOf()
        var tamJaCt:Int = arrayJsonComentarios.length()

        for (ic in 0 until tamJaCt){
            var dicComment = arrayJsonComentarios.getJSONObject(ic)
            // Jackson fills the plain fields. The visitor and the likes are then built by hand
            // from the same JSON object.
            var comentario = objectMapper.readValue(dicComment.toString(),ComentarioTimeline::class.java)

            // getJSONObject and getString throw JSONException if dicVisitante or any of its five
            // fields is missing.
            var  usuario = dicComment.getJSONObject("dicVisitante")
            comentario.visitanteComentario = Usuario().apply {
                id = usuario.getString("id")
                nome = usuario.getString("nome")
                foto = usuario.getString("foto")
                cargo = usuario.getString("cargo")
                empresa = usuario.getString("empresa")
            }

            // Each element of arCurtidas becomes a Usuario with the same five fields; a missing
            // array or field throws JSONException.
            val curtidas = dicComment.getJSONArray("arCurtidas")
            val arCurtidas = arrayListOf<Usuario>()
            for (iu in 0 until curtidas.length()){
                val usuarioArray = curtidas.getJSONObject(iu)
                val usuario = Usuario().apply {
                    id = usuarioArray.getString("id")
                    nome = usuarioArray.getString("nome")
                    foto = usuarioArray.getString("foto")
                    cargo = usuarioArray.getString("cargo")
                    empresa = usuarioArray.getString("empresa")
                }
                arCurtidas.add(usuario)
            }
            // The list built by hand replaces any value that Jackson set for the likes.
            comentario.listaCurtidas = arCurtidas

            arrayComments.add(comentario)
        }

        return arrayComments
    }

}
