/*
 * Collects helpers that many screens share. fotoOuIniciaisDoUsuario draws a user's initials or
 * photo. Other helpers check strings and event times, convert dp and pixels, build a random list
 * of suggested visitors ranked by shared interests, parse user lists, and start calls, email,
 * contacts and fragment changes. User lists come from the singleton cache, from DBAdapter JSON or
 * from a server JSON array, all read through one lenient Jackson mapper. listarUsuarios sets
 * corLabel, and fotoOuIniciaisDoUsuario later reads that color back from
 * MeuSingleton.instance.listaUsuarios. Methods that touch resources, preferences, the database or
 * activities use the Context with !!, so an instance built with null suits only the helpers that
 * need no Context.
 */
package br.com.bratevan.abitrigo2019.interfaces

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Interesses
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import dmax.dialog.SpotsDialog

import java.text.Normalizer
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.TimeZone

import org.json.JSONArray

class ClasseApoio(private val mcontext: Context?) {

    /**
     * One Jackson mapper for the class; init turns off FAIL_ON_UNKNOWN_PROPERTIES so JSON fields
     * with no matching Usuario property are skipped instead of raising an error.
     */
    private val objectMapper = ObjectMapper()
    init {
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }

    /**
     * Puts the user's initials on a rounded background in textview and, when the user has a photo
     * URL, loads the photo into imageview. The background color comes from the cached copy of the
     * same user in MeuSingleton, matched by id, because listarUsuarios sets corLabel on that list.
     * With no match, or no corLabel, the layer keeps the color from the resource.
     */
    fun fotoOuIniciaisDoUsuario(usuario: Usuario, textview: TextView, imageview: ImageView) {
        var usuarioFull: Usuario? = null

        MeuSingleton.instance.listaUsuarios?.let{
            for(u in it){
                if(u.id == usuario.id){
                    usuarioFull = u
                    break
                }
            }
        }

        // The photo view starts hidden and is shown only when a photo URL is present, so otherwise
        // the initials stay visible.
        imageview.visibility = View.INVISIBLE

        // Loads the layered drawable and takes its layer with id shape, so only that gradient
        // layer is recolored.
        val drawableNumerador = mcontext!!.let { ContextCompat.getDrawable(it, R.drawable.borda_arredondada_azul_50)!! } as LayerDrawable
        val nomeFotoDrawableGradiente = drawableNumerador.findDrawableByLayerId(R.id.shape) as GradientDrawable

        usuarioFull?.let{
            it.corLabel?.let{string->
                nomeFotoDrawableGradiente.setColor(Color.parseColor(string))
            }
        }
        textview.background = drawableNumerador

        // Initials are the first letter of the first and last space-separated words: "Ana Maria
        // Souza" gives "AS", "Ana" gives "A", and a blank name gives an empty text.
        val nomesSeparados = usuario.nome!!.trim().split(" ")
        when {
            nomesSeparados[0].isNotEmpty() -> if(nomesSeparados.size > 1){
                textview.text = nomesSeparados[0].first().toString() + nomesSeparados[nomesSeparados.lastIndex].first().toString()
            }else{
                textview.text = nomesSeparados[0].first().toString()
            }
            else -> textview.text = ""
        }

        // Cancels any pending Picasso load on this view first, so an older request cannot finish
        // later and overwrite the new image.
        Picasso.get().cancelRequest(imageview)
        if(usuario.foto!!.isNotEmpty()){
            imageview.visibility = View.VISIBLE

            // The target size is 50 dp in pixels: on a density-2.0 screen that is 100, so the
            // photo is resized and center-cropped to 100x100. NO_CACHE skips the memory-cache
            // lookup, so the image is decoded again rather than reused from memory.
            val dpPro = ClasseApoio(mcontext).dipToPixels(50f)

            Picasso.get().
                    load(usuario.foto).memoryPolicy(MemoryPolicy.NO_CACHE)
                    .resize(dpPro.toInt(), dpPro.toInt()).centerCrop()
                    .into(imageview)
        }
    }

    /**
     * Compares the last four characters with case, so "clip.MP4" returns false, and a name shorter
     * than four characters matches none of them.
     */
    fun verificaExtensaoVideo(string: String): Boolean {
        return (string.takeLast(4) == ".mov"
                || string.takeLast(4) == ".mp4"
                || string.takeLast(4) == ".avi"
                || string.takeLast(4) == ".mpg")
    }

    /**
     * Builds a thousands label from the first two characters: "1234" becomes "1.2k" and "1999"
     * becomes "1.9k". The input must have at least two characters.
     */
    fun arredondarNumero4Digitos(numero: String): String {
        return numero[0].toString() + "." + numero[1].toString() + "k"
    }

    /**
     * Flattens a view tree by recursion. A plain View gives a list holding just itself. For a
     * ViewGroup, each child adds the group followed by that child's own flattened list, so the
     * group appears once per child, and a group with no children gives an empty list.
     */
    fun getAllChildren(v: View): ArrayList<View> {

        if (v !is ViewGroup) {
            val viewArrayList = ArrayList<View>()
            viewArrayList.add(v)
            return viewArrayList
        }

        val result = ArrayList<View>()

        val vg = v


        for (i in 0 until vg.childCount) {

            val child = vg.getChildAt(i)

            val viewArrayList = ArrayList<View>()
            viewArrayList.add(v)
            viewArrayList.addAll(getAllChildren(child))

            result.addAll(viewArrayList)
        }
        return result
    }

    /**
     * Picks the ripple background on API 21 and up and the other drawable below that. The
     * ImageButton overload below differs only in its API 21+ resource.
     */
    fun customizarCliqueDoBotao(button: Button) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.background = VerificaDrawable().getDrawable(this.mcontext, R.drawable.ripple_effect21_2)

        } else {
            button.background = VerificaDrawable().getDrawable(this.mcontext, R.drawable.ripple_effect16_2)
        }
    }

    fun customizarCliqueDoBotao(button: ImageButton) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.background = VerificaDrawable().getDrawable(this.mcontext, R.drawable.ripple_effect21)

        } else {
            button.background = VerificaDrawable().getDrawable(this.mcontext, R.drawable.ripple_effect16_2)

        }

    }

    /**
     * Reads the stored login id from the private UsuarioInfo preferences and returns an empty
     * string when none has been saved.
     */
    fun idDeLogin(): String {
        return mcontext!!
                .getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE)
                .getString("idLogin", "")!!

    }

    /**
     * Empty input returns false before the platform email pattern runs; any other text must match
     * that pattern in full.
     */
    fun isValidEmail(target: CharSequence): Boolean {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }


    /**
     * Reads the ORIENTATION column for photoUri from MediaStore. When it is nonzero, returns a
     * filtered copy rotated by that many degrees; at 90, a 400x300 bitmap becomes 300x400. Any
     * failure in the query, including no row, is caught and the original bitmap is returned.
     */
    fun rotateBitmap(bitmap: Bitmap, photoUri: Uri): Bitmap {
        var rotatedBitmap = bitmap
        try {
            val ei = mcontext!!.contentResolver.query(photoUri, arrayOf(MediaStore.Images.ImageColumns.ORIENTATION), null, null, null)
            ei!!.moveToFirst()
            val orientation = ei.getInt(0)
            ei.close()

            if (orientation != 0) {
                val matrix = Matrix()
                matrix.postRotate(orientation.toFloat())
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }

        } catch (ignored: Exception) {}

        return rotatedBitmap
    }

    /**
     * Three label colors; listarUsuarios hands them out in turn by position in the list.
     */
    fun listarCoresTvIniciaisNome(): ArrayList<String> {
        val strings = ArrayList<String>()
        strings.add("#86E7A3")
        strings.add("#AD8DFF")
        strings.add("#FF736A")
        return strings
    }

    /**
     * Returns the seven fixed interests with ids "1" to "7": in Portuguese when the default
     * locale's language contains "pt", in English otherwise. listarUsuarios matches server
     * interest codes against these ids, so both branches must keep the same ids.
     */
    fun listarInteresses(): ArrayList<Interesses> {
        val array = ArrayList<Interesses>()

        if(!Locale.getDefault().language.contains("pt")){
            array.add(Interesses("1", "Regulation"))
            array.add(Interesses("2", "Market trends and consumption"))
            array.add(Interesses("3", "Consumer market"))
            array.add(Interesses("4", "International vision"))
            array.add(Interesses("5", "Economic scenario"))
            array.add(Interesses("6", "Sustainability"))
            array.add(Interesses("7", "Industry"))
        }else{
            array.add(Interesses("1", "Regulamentação"))
            array.add(Interesses("2", "Tendências do mercado e consumo"))
            array.add(Interesses("3", "Mercado consumidor"))
            array.add(Interesses("4", "Visão internacional"))
            array.add(Interesses("5", "Cenário econômico"))
            array.add(Interesses("6", "Sustentabilidade"))
            array.add(Interesses("7", "Indústria"))
        }


        return array
    }

    /**
     * Multiplies by the display density: 50 dp on a density-3.0 screen gives 150 px. pixelToDip
     * below divides by the same factor.
     */
    fun dipToPixels(dipValue: Float): Float{
        val metrics = mcontext!!.resources.displayMetrics
        return dipValue * metrics.density
    }

    fun pixelToDip(pixelValue: Float): Float{
        val metrics = mcontext!!.resources.displayMetrics
        return pixelValue / metrics.density
    }

    /**
     * True when the program's day is today's date. The day comes from programa.dia and the month
     * from the first two characters of mesAno, while the year is a constant and is not read from
     * mesAno.
     */
    fun isToday(programa: Programa): Boolean {
        val today = Calendar.getInstance(TimeZone.getDefault())

        val dia = programa.dia!!.toInt()
        val mes = programa.mesAno!!.substring(0, 2).toInt()
        val ano = 2019

        // Starts from now and overwrites year, month (0-based in Calendar, hence mes-1) and day. A
        // mesAno starting "09" with dia "15" gives September 15.
        val compared = Calendar.getInstance(TimeZone.getDefault())
        compared.set(Calendar.YEAR, ano)
        compared.set(Calendar.MONTH, mes-1)
        compared.set(Calendar.DAY_OF_MONTH, dia)

        // compara só a data, sem a hora
        return today.get(Calendar.YEAR) == compared.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == compared.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * True while the current moment is not after the program's end. horario is read by fixed
     * position: characters 6-7 are the end hour and 9-10 the end minute, so "08:30-10:45" ends at
     * 10:45. A shorter string raises an error.
     */
    fun dataAtualIgualOuAntes(programa: Programa): Boolean {
        val hoje = Calendar.getInstance(TimeZone.getDefault())

        val dia = programa.dia!!.toInt()
        val horaFim = programa.horario!!.substring(6, 8).toInt()
        val minutoFim = programa.horario!!.substring(9, 11).toInt()
        val mes = programa.mesAno!!.substring(0, 2).toInt()
        // The year is read from characters 3 to 6 of mesAno ("09/2019" gives 2019).
        val ano = programa.mesAno!!.substring(3, 7).toInt()

        // Seconds and milliseconds stay those of the current time; only hour, minute and date are
        // replaced.
        val comparar = Calendar.getInstance(TimeZone.getDefault())
        comparar.set(Calendar.HOUR_OF_DAY, horaFim)
        comparar.set(Calendar.MINUTE, minutoFim)
        comparar.set(Calendar.YEAR, ano)
        comparar.set(Calendar.MONTH, mes-1)
        comparar.set(Calendar.DAY_OF_MONTH, dia)


        return !hoje.time.after(comparar.time) //cond || iqualdade
    }

    /**
     * True when now is strictly between one minute before the start and the end, with horario read
     * by position as "HH:MM-HH:MM". For "08:30-10:45" on the right day, the window runs from 08:29
     * to 10:45. Any parse failure, including a null field, returns false instead of passing the
     * error on.
     */
    fun dataAtualNoIntervalo(programa: Programa): Boolean {
        try{
            val hoje = Calendar.getInstance(TimeZone.getDefault())

            val dia = programa.dia!!.toInt()
            val horaInicio = programa.horario!!.substring(0, 2).toInt()
            val minutoInicio = programa.horario!!.substring(3, 5).toInt()
            val horaFim = programa.horario!!.substring(6, 8).toInt()
            val minutoFim = programa.horario!!.substring(9, 11).toInt()
            val mes = programa.mesAno!!.substring(0, 2).toInt()
            val ano = 2019

            val compararIni = Calendar.getInstance(TimeZone.getDefault())
            compararIni.set(Calendar.HOUR_OF_DAY, horaInicio)
            // Subtracting one minute widens the window. With a start minute of 00, the lenient
            // Calendar rolls back into the previous hour, so 08:00 becomes 07:59.
            compararIni.set(Calendar.MINUTE, minutoInicio - 1)
            compararIni.set(Calendar.YEAR, ano)
            compararIni.set(Calendar.MONTH, mes - 1)
            compararIni.set(Calendar.DAY_OF_MONTH, dia)

            val compararFim = Calendar.getInstance(TimeZone.getDefault())
            compararFim.set(Calendar.HOUR_OF_DAY, horaFim)
            compararFim.set(Calendar.MINUTE, minutoFim)
            compararFim.set(Calendar.YEAR, ano)
            compararFim.set(Calendar.MONTH, mes - 1)
            compararFim.set(Calendar.DAY_OF_MONTH, dia)

            return hoje.time.before(compararFim.time) && hoje.time.after(compararIni.time)
        }catch(e: Exception){
            return false
        }

    }

    /**
     * Builds up to qtdRequerida suggested visitors for the logged-in user from the stored Usuarios
     * JSON. It leaves out the user, anyone already favorited and, when comfoto is true, anyone
     * without a photo. Each candidate scores the number of interests it shares with the user.
     * Those above five go to a big pool that is drawn from first at random. The small pool is then
     * drained level by level, from five shared interests down to zero, in random order within each
     * level.
     */
    fun montarArrayRandomVisitantes(qtdRequerida: Int, comfoto: Boolean): ArrayList<Usuario>{
        val dbAdapter = DBAdapter(mcontext!!)
        val user = dbAdapter.buscarUsuario(idDeLogin())
        val interessesDoUser = user!!.listaInteresses

        var allUsers: List<Usuario> = ArrayList()
        // The JSON text is read from index 1 of the list that buscarJson returns.
        val list = dbAdapter.buscarJson("Usuarios")
        if(list!!.isNotEmpty()){
            allUsers = objectMapper.readValue(list[1], object: TypeReference<List<Usuario>>(){ })
        }


        val finalSugestUser = ArrayList<Usuario>()
        val favoritosNaoMostrar: ArrayList<Usuario> = dbAdapter.listarTodosVisitantesFavoritados()

        val compItemRapidoGrande = ArrayList<ApoioConexoesSug>()
        val compItemRapidoPequeno = ArrayList<ApoioConexoesSug>()

        if(allUsers.isNotEmpty()){
            for(u in allUsers){
                val comparadoResult = interseccaoDoisArrayList(interessesDoUser, u.listaInteresses)

                val condUserLogado = (u.id).equals(user.id)
                // condUserFav is true when the candidate is not among the favorited visitors.
                val condUserFav = favoritosNaoMostrar.none { it.id == u.id }

                // The photo check short-circuits: when comfoto is false, u.foto is never read.
                if(!condUserLogado && condUserFav && (!(comfoto) || u.foto!!.isNotEmpty())){
                    val itemSugCard = ApoioConexoesSug()
                    itemSugCard.iduser = u.id
                    itemSugCard.qtd = comparadoResult.size

                    // Six or more shared interests put a candidate in the big pool; five or fewer
                    // put it in the small one.
                    if(comparadoResult.size > 5){
                        compItemRapidoGrande.add(itemSugCard)
                    }else{
                        compItemRapidoPequeno.add(itemSugCard)
                    }
                }
            }

            compItemRapidoGrande.sortWith(Comparator{ b1: ApoioConexoesSug, b2: ApoioConexoesSug -> b1.qtd - b2.qtd })
            compItemRapidoPequeno.sortWith(Comparator{ b1: ApoioConexoesSug, b2: ApoioConexoesSug -> b1.qtd - b2.qtd })

            val arrayFinalslistados = ArrayList<ApoioConexoesSug>()
            val indicesUsados = ArrayList<Int>()

            //Colocar os +5 (Grande)
            if(compItemRapidoGrande.size > 0){

                // Picks distinct random indexes by trying again until an unused one comes up. The
                // break at i == size-1 stops once every big-pool entry is taken; without it the
                // retry loop would never find a free index. With 3 big entries and qtdRequerida 5,
                // all 3 are taken and the small pool supplies the rest.
                for(i in 0 until qtdRequerida){
                    var index: Int

                    do{
                        index = Random().nextInt(compItemRapidoGrande.size)
                    }while (indicesUsados.contains(index))

                    arrayFinalslistados.add(compItemRapidoGrande[index])
                    indicesUsados.add(index)

                    if(i == compItemRapidoGrande.size - 1){
                        break
                    }

                }

            }


            // repetidos counts picks so far. zeroMatchs is the shared-interest level being
            // drained; it starts at 5, the highest score a small-pool entry can have.
            var repetidos = arrayFinalslistados.size
            var zeroMatchs = 5
            while (repetidos < qtdRequerida){

                //Colocar os com qtd X dentro do array Pequeno de interseção
                val arrayQuantidadeX = ArrayList<ApoioConexoesSug>()
                for(usuComItens in compItemRapidoPequeno){

                    if(zeroMatchs == usuComItens.qtd){
                        arrayQuantidadeX.add(usuComItens)
                    }
                }

                // Takes this level's entries in random order until the level runs out or the
                // requested total is reached.
                if(arrayQuantidadeX.size > 0){
                    val indicesUsados2 = ArrayList<Int>()
                    for(i in 0 until arrayQuantidadeX.size){
                        var index: Int

                        do{
                            index = Random().nextInt(arrayQuantidadeX.size)
                        }while (indicesUsados2.contains(index))

                        arrayFinalslistados.add(arrayQuantidadeX[index])
                        indicesUsados2.add(index)

                        repetidos++

                        if(arrayFinalslistados.size == qtdRequerida){
                            break
                        }
                    }
                }

                // Stops when the total is reached, when level 0 has been tried, or when every
                // candidate is taken.
                if(repetidos == compItemRapidoPequeno.size + compItemRapidoGrande.size || arrayFinalslistados.size == qtdRequerida || zeroMatchs == 0){
                    break
                }

                // Moves down one level: with nothing at level 5, the loop tries 4, then 3, and so
                // on down to 0.
                zeroMatchs--
            }

            //TIRAR OS REPETIDOS DA PARTE DE CIMA
            val idsAdicionados = ArrayList<String>()
            // Maps the picked ids back to full Usuario objects, each id at most once. The result
            // follows the order of allUsers, not the order of picking.
            for(u in allUsers){
                for(user in arrayFinalslistados){
                    if(user.iduser == u.id && !(idsAdicionados.contains(u.id))){
                        finalSugestUser.add(u)
                        idsAdicionados.add(u.id!!)
                    }

                }
            }

        }

        return finalSugestUser
    }

    /**
     * Replaces what is in frame_container with frag and adds the change to the back stack, so Back
     * returns to the previous fragment. The Context must be a FragmentActivity or the cast fails.
     * A null bundle leaves the fragment's existing arguments as they are.
     */
    fun irFragment(frag: Fragment, bundle: Bundle?){
        if(bundle != null){
            frag.arguments = bundle
        }
        val transaction = (mcontext as FragmentActivity).supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frame_container, frag)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * For each item in lista2, in order, adds the first item of lista1 with the same id. A
     * repeated id in lista2 adds its match again. The size of the result is the shared-interest
     * score used above.
     */
    private fun interseccaoDoisArrayList(lista1: ArrayList<Interesses>, lista2: ArrayList<Interesses>): ArrayList<Interesses>{
        val intersecao = ArrayList<Interesses>()
        for(itemB in lista2){
            for(itemA in lista1){
                if(itemA.id == itemB.id){
                    intersecao.add(itemA)
                    break
                }
            }
        }

        return intersecao
    }

    /**
     * Sorts in place by name, ignoring case and accents. NFD splits "É" into "E" plus a combining
     * mark, and removing non-ASCII characters leaves "E", so "Érica" sorts next to "Erica".
     * Letters with no ASCII base are dropped for the comparison.
     */
    fun colocarEmOrdemAlfabeticaUsuarios(arrayList: ArrayList<Usuario>) {
        arrayList.sortWith(Comparator<Usuario> { arrayList1, arrayList2 ->
            val b1 = arrayList1.nome
            val b2 = arrayList2.nome

            val b11normalized = Normalizer.normalize(b1, Normalizer.Form.NFD)
            val b11 = b11normalized.replace("[^\\p{ASCII}]".toRegex(), "")

            val b22normalized = Normalizer.normalize(b2, Normalizer.Form.NFD)
            val b22 = b22normalized.replace("[^\\p{ASCII}]".toRegex(), "")


            b11.compareTo(b22, ignoreCase = true)
        })
    }

    /**
     * Turns a JSON user list into Usuario objects sorted by name, each with a label color. Server
     * data is parsed one element at a time, and each user's interesses value is mapped by id to
     * the local interest list, with unknown ids skipped. A parse error stops the loop and keeps
     * the users read so far. Database data is already in Usuario form and is read in one call.
     */
    fun listarUsuarios(resultado: String, vindoDoServidor: Boolean): ArrayList<Usuario> {
        var users: ArrayList<Usuario> = ArrayList()

        if(vindoDoServidor){
            //usuarios do servidor
            try{
                val arrayUsuarios = JSONArray(resultado)
                for(i in 0 until arrayUsuarios.length()){
                    val userJson = arrayUsuarios.getJSONObject(i)

                    val u = objectMapper.readValue(userJson.toString(), Usuario::class.java)

                    //acotar interesses
                    val listaInteresses = ArrayList<Interesses>()
                    // org.json's getString returns text for either a string value or an array
                    // value, and that text is then parsed as a JSON array of interest ids.
                    val jsonArrayInteresses = JSONArray(userJson.getString("interesses"))
                    for(ii in 0 until jsonArrayInteresses.length()){
                        val interesse = jsonArrayInteresses.getString(ii)
                        // An instance with a null Context is enough here, because listarInteresses
                        // reads only the locale.
                        for(itemInteresse in ClasseApoio(null).listarInteresses()){
                            if(itemInteresse.id.equals(interesse)){
                                listaInteresses.add(itemInteresse)
                                break
                            }
                        }
                    }
                    u.listaInteresses = listaInteresses
                    users.add(u)
                }

            }catch (e: Exception){
                e.printStackTrace()
            }

        }else{
            //usuarios do db interno
            users = objectMapper.readValue(resultado, object: TypeReference<List<Usuario>>(){ })
        }

        colocarEmOrdemAlfabeticaUsuarios(users)

        //setar cores aos usuários
        val cores = listarCoresTvIniciaisNome()
        val totalUsers = users.size

        // Colors follow the sorted position modulo 3, so the first, fourth and seventh users share
        // the first color.
        for(i in 0 until totalUsers){
            users[i].corLabel = cores[i%3] //somar cores dentro do arry
        }

        return users
    }

    /**
     * Sets the singleton's appFoiParaBackground flag before handing off to the dialer. telefone is
     * parsed as given, so it must already be a URI such as "tel:...". Failures such as a missing
     * permission are caught and dropped.
     */
    fun fazerLigacao(telefone: String) {
        try {
            MeuSingleton.instance.appFoiParaBackground = true
            mcontext!!.startActivity(Intent(Intent.ACTION_CALL, Uri.parse(telefone)))
        } catch (ignored: Exception) {}

    }

    /**
     * Opens the system insert-or-edit contact screen, filled in with the user's name, company,
     * title, work email, work phone, address and note. If a contact with exactly this display name
     * already exists, it shows a warning dialog instead. The Context must be a FragmentActivity,
     * and the waiting dialog is dismissed on both paths.
     */
    fun salvarContato(usuario: Usuario){
        val activity = mcontext as FragmentActivity

        val mDialog = SpotsDialog.Builder().setContext(mcontext).setMessage(mcontext.resources.getString(R.string.Aguarde___)).setCancelable(false).build()
        mDialog.show()

        if(!contatoExiste(usuario)){

            val contact = ArrayList<ContentValues>()

            val nome = usuario.nome
            val telefone = usuario.telefone
            val empresa = usuario.empresa
            val cargo = usuario.cargo
            val emaillogin = usuario.emaillogin
            val infosadicionais = usuario.infosadicionais
            // The address is the city, then ", " and the country when a country is present: "Lyon"
            // and "France" give "Lyon, France", and an empty city gives ", France". Both fields
            // must be non-null.
            var cidadestr: String? = usuario.cidade
            if (usuario.cidade!!.isNotEmpty()) {
                cidadestr = usuario.cidade
            } else {
                cidadestr = ""
            }
            val paisStr = if (usuario.pais!!.isNotEmpty()) {
                cidadestr + ", " + usuario.pais
            } else {
                cidadestr
            }


            var values = ContentValues()
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, nome)
            contact.add(values)

            // Each ContentValues is one data row passed through Insert.DATA; company and title go
            // in separate Organization rows.
            values = ContentValues()
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
            values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, empresa)
            contact.add(values)

            values = ContentValues()
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
            values.put(ContactsContract.CommonDataKinds.Organization.TITLE, cargo)
            contact.add(values)

            values = ContentValues()
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
            values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
            values.put(ContactsContract.CommonDataKinds.Email.DATA, emaillogin)
            contact.add(values)

            values = ContentValues()
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, telefone)
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
            contact.add(values)

            values = ContentValues()
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, paisStr)
            contact.add(values)

            values = ContentValues()
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
            values.put(ContactsContract.CommonDataKinds.Note.NOTE, infosadicionais)
            contact.add(values)

            val intent = Intent(Intent.ACTION_INSERT_OR_EDIT)
            intent.type = ContactsContract.Contacts.CONTENT_ITEM_TYPE
            // finishActivityOnSaveCompleted asks the contacts app to come back here once the
            // contact is saved.
            intent.putExtra("finishActivityOnSaveCompleted", true)

            mDialog.dismiss()
            MeuSingleton.instance.appFoiParaBackground = true
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contact)
            mcontext.startActivity(intent)

        }else{
            mDialog.dismiss()
            AlertDialogSimples(activity, mcontext.resources.getString(R.string.Aviso), mcontext.resources.getString(R.string.Estecontatojáexisteemsuaagenda_))
        }

    }

    /**
     * Scans every contact's display name and returns true at the first exact, case-sensitive match
     * with the user's name. Querying contacts needs read access to them.
     */
    private fun contatoExiste(infosUser: Usuario): Boolean {
        var encontrouContato= false
        val cursor = mcontext!!.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)

        while (cursor!!.moveToNext()) {
            val contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))

            if(contactName != null && contactName == infosUser.nome){
                encontrouContato = true
                break
            }
        }

        cursor.close()
        return encontrouContato
    }

    /**
     * Opens an email composer through a mailto: URI for emailString, after setting the same
     * background flag as the call and contact helpers.
     */
    fun mandarEmailIntent(emailString: String){
        MeuSingleton.instance.appFoiParaBackground = true

        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse( "mailto:$emailString"))
        mcontext!!.startActivity(emailIntent)
    }

    /**
     * Inflates the warning bar layout, sets its text and grey background, and gives it
     * ConstraintLayout params that fill the width. Both mostrarAvisoBarraSuperior overloads use
     * these params.
     */
    private fun setarViewAviso(tituloAviso: String): RelativeLayout {
        val aviso = View.inflate(mcontext!!, R.layout.viewsemconexao, null) as RelativeLayout
        aviso.findViewById<TextView>(R.id.tvaviso).text = tituloAviso

        val cor = VerificaColor()
        aviso.findViewById<TextView>(R.id.tvaviso).setBackgroundColor(cor.getColor(mcontext, R.color.cinzaWarm_grey))

        aviso.layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT)

        return aviso
    }

    /**
     * Fades the bar in to full opacity over 700 ms, then after 3000 ms fades it out over 700 ms;
     * the view stays in the layout at alpha 0. Handler() binds to the calling thread's Looper, so
     * this must run on a thread that has one, such as the main thread.
     */
    private fun animarViewAviso(viewAviso: View){
        val show = viewAviso.animate().alpha(1f)
        show.duration = 700
        Handler().postDelayed(
                { viewAviso.animate().alpha(0.0f).setDuration(700) }, 3000 /*tempo em que o aviso some da tela*/)
    }

    /**
     * Adds a new warning bar to the layout and animates it; each call adds one more view.
     */
    fun mostrarAvisoBarraSuperior(layout: ConstraintLayout, tituloAviso: String) {
        val aviso = setarViewAviso(tituloAviso)
        layout.addView(aviso)
        animarViewAviso(aviso)
    }

    fun mostrarAvisoBarraSuperior(layout: RelativeLayout, tituloAviso: String) {
        val aviso = setarViewAviso(tituloAviso)
        layout.addView(aviso)
        animarViewAviso(aviso)
    }

    /**
     * One candidate while suggestions are built: the user id and the number of interests that user
     * shares with the logged-in user.
     */
    class ApoioConexoesSug{
        var iduser: String? = null
        var qtd: Int = 0
    }

}
