/*
 * Stores per-user app data in a local SQLite database reached through DBHelper: exhibitor ads with
 * a read flag, activity ratings, likes on activities, posts and comments, favorite activities,
 * exhibitors and visitors, the user profile, cached JSON by tag, and notes. Most reads and writes
 * are filtered by, or stamped with, the user id read from shared preferences when the adapter is
 * built. Each public method opens the writable database itself and closes both the database and
 * the helper before returning, so calls stand alone and may nest. Toggle and upsert methods first
 * call an existence check, which closes the database, and then reopen it to write.
 */
package br.com.bratevan.abitrigo2019.model

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase

import br.com.bratevan.abitrigo2019.bean.AnuncioExp
import br.com.bratevan.abitrigo2019.bean.Expositor
import br.com.bratevan.abitrigo2019.bean.Interesses
import br.com.bratevan.abitrigo2019.bean.Nota
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each instance owns its own DBHelper. Because id_usuario is read only in init, an adapter keeps
 * whatever user id was stored when it was built, so a later login change needs a new instance.
 */
class DBAdapter(context: Context) {
    val sharedPreferencesUser: SharedPreferences
    /**
     * Scopes ads, ratings, likes, favorites and notes to the logged-in user; it is set from the
     * idLogin preference in init and never reassigned.
     */
    private var id_usuario: String?

    private val helper //objeto que representa o banco de dados
            : DBHelper?
    private var database //instancia do banco de dados
            : SQLiteDatabase? = null
    /**
     * Kept so listarTodosExpositoresFavoritados can build a second adapter and
     * listarTodosVisitantesFavoritados can build ClasseApoio.
     */
    private val mcontext: Context?
    fun close() {
        database!!.close()
        helper!!.close()
    }

    /**
     * Deletes every ad row of the current user, whatever its read flag.
     */
    fun apagarAnuncios() {
        database = helper!!.writableDatabase
        database!!.delete(
            "TabelaAnunciosExpositores", "id_usuario" + " = ?",
            arrayOf(id_usuario)
        )
        close()
    }

    /**
     * Returns the ad for this exhibitor and user, or null when none exists. If several rows match,
     * the loop overwrites anuncioExp each time, so the last row read wins. Columns are read by
     * position: 2 as idExp, 3 as leu, 4 as urlAnuncio.
     */
    fun temAnuncio(idExpositor: String): AnuncioExp? {
        database = helper!!.writableDatabase
        var anuncioExp: AnuncioExp? = null
        val ss = arrayOf(idExpositor, id_usuario)
        val cursor = database!!.rawQuery(
            "select * from " + "TabelaAnunciosExpositores" + " where " +
                    "idexpositor" + " = ? and " + "id_usuario" + " = ?", ss
        )
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                anuncioExp = AnuncioExp()
                anuncioExp.idExp = cursor.getString(2)
                anuncioExp.leu = cursor.getString(3)
                anuncioExp.urlAnuncio = cursor.getString(4)
                cursor.moveToNext()
            }
        }
        if (cursor != null) {
            cursor.close()
        }
        close()
        return anuncioExp
    }

    /**
     * Upserts keyed on id_usuario and idexpositor. temAnuncio decides between insert and update
     * and closes the database on its way out, which is why each branch reopens it. Both branches
     * use the same ContentValues, so an update also rewrites the url and the read flag.
     */
    fun salvaOuAtualizaAnuncioExp(leu: String, idExpositor: String, urlAnuncio: String) {
        val valores = ContentValues()
        valores.put("idexpositor", idExpositor)
        valores.put("urlanuncio", urlAnuncio)
        valores.put("id_usuario", id_usuario)
        valores.put("leu", leu)
        if (temAnuncio(idExpositor) == null) {
            database = helper!!.writableDatabase
            database!!.insert("TabelaAnunciosExpositores", null, valores)
        } else {
            database = helper!!.writableDatabase
            database!!.update(
                "TabelaAnunciosExpositores", valores, "id_usuario" + " = ? and " +
                        "idexpositor" + " = ?", arrayOf(id_usuario, idExpositor)
            )
        }
        close()
    }

    /**
     * Returns all ads of the user, and when every ad has already been read, resets them all to
     * unread so they can be shown again. A row counts as unread only when column 3 equals "N"
     * exactly; any other value sets marcarComoLidos.
     */
    fun listarAnunciosTodos(): ArrayList<AnuncioExp> {
        database = helper!!.writableDatabase
        val ss = arrayOf(id_usuario)
        val cursor = database!!.rawQuery(
            "select * from " + "TabelaAnunciosExpositores" + " where " +
                    "id_usuario" + " = ?", ss
        )
        var list: ArrayList<AnuncioExp> = ArrayList<AnuncioExp>()
        // Collects unread ads. It is only used to test whether any unread ad exists and, after a
        // reset, as the returned list.
        val list2: ArrayList<AnuncioExp> = ArrayList<AnuncioExp>()
        var marcarComoLidos = false
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val anuncioExp: AnuncioExp = AnuncioExp()
                anuncioExp.idExp = cursor.getString(2)
                anuncioExp.leu = cursor.getString(3)
                anuncioExp.urlAnuncio = cursor.getString(4)
                list.add(anuncioExp)
                if (cursor.getString(3) == "N")
                    list2.add(anuncioExp) else marcarComoLidos = true
                cursor.moveToNext()
            }
        }
        // Example: three ads whose leu is not "N" give marcarComoLidos true and an empty list2, so
        // each is rewritten as "N" and returned with leu "N". If one of the three is "N", nothing
        // is written and all three are returned with their stored flags. With no rows, an empty
        // list is returned.
        if (marcarComoLidos) {
            if (list2.size == 0) { //caso todos os anuncios ja tenham sido lidos, marco todos como nao lidos novamente
                for (anuncioExp: AnuncioExp in list) {
                    // Each call goes through temAnuncio, finds the existing row and updates it, so
                    // the reset adds no rows.
                    salvaOuAtualizaAnuncioExp(
                        "N",
                        anuncioExp.idExp!!,
                        anuncioExp.urlAnuncio!!
                    )
                    // Mirrors the written value in memory so the caller sees the reset without
                    // reloading.
                    anuncioExp.leu = "N"
                    list2.add(anuncioExp)
                }
                list = list2
            }
        }
        if (cursor != null) {
            cursor.close()
        }
        close()
        return list
    }

    /**
     * Inserts a new rating row without checking for an earlier one. Returns the new row id, or -1
     * when SQLite rejects the insert.
     */
    fun inserirAtividadeAvaliada(idatividade: String, avaliacao: String): Long {
        database = helper!!.writableDatabase
        val valores = ContentValues()
        valores.put("id_usuario", id_usuario)
        valores.put("idatividade", idatividade)
        valores.put("avaliacao", avaliacao)
        val retorno = database!!.insert("TabelaAvaliacaoAtv", null, valores)
        close()
        return retorno
    }

    /**
     * Returns column 3 of the first matching row for this activity and user, or null when this
     * user has not rated it.
     */
    fun buscarAtividadeAvaliada(idatividade: String): String? {
        database = helper!!.writableDatabase
        val ss = arrayOf(idatividade, id_usuario)
        val cursor = database!!.rawQuery(
            "select * from " + "TabelaAvaliacaoAtv" + " where " +
                    "idatividade" + " = ? and " + "id_usuario" + " = ?", ss
        )
        var retorno: String? = null
        if (cursor != null && cursor.moveToFirst()) {
            retorno = cursor.getString(3)
        }
        if (cursor != null) {
            cursor.close()
        }
        close()
        return retorno
    }

    /**
     * True when at least one like row exists for this activity and user; only moveToFirst is
     * checked, so the row content is never read.
     */
    fun atividadeEstaCurtida(idatividade: String): Boolean {
        database = helper!!.writableDatabase
        val ss = arrayOf(idatividade, id_usuario)
        val cursor = database!!.rawQuery(
            "select * from " + "TabelaCurtidasProgramacao" +
                    " where " + "idatividade" + " = ? and " + "id_usuario" + " = ?", ss
        )
        var retorno = false
        if (cursor != null && cursor.moveToFirst()) {
            retorno = true
        }
        if (cursor != null) {
            cursor.close()
        }
        close()
        return retorno
    }

    /**
     * Toggles the like: it inserts and returns true when absent, and deletes and returns false
     * when present. The check closes the database, hence the reopen in both branches. Example: two
     * calls on an unliked activity return true and then false, leaving no row.
     */
    fun clicouAtividadeCurtida(idatividade: String): Boolean {
        val retorno: Boolean
        if (!atividadeEstaCurtida(idatividade)) {
            database = helper!!.writableDatabase
            val valores = ContentValues()
            valores.put("idatividade", idatividade)
            valores.put("id_usuario", id_usuario)
            database!!.insert("TabelaCurtidasProgramacao", null, valores)
            retorno = true
        } else {
            database = helper!!.writableDatabase
            database!!.delete(
                "TabelaCurtidasProgramacao", "idatividade" +
                        " = ? and " + "id_usuario" + " = ?", arrayOf(idatividade, id_usuario)
            )
            retorno = false
        }
        close()
        return retorno
    }

    /**
     * Same existence check as atividadeEstaCurtida, run against the post likes table.
     */
    fun postEstaCurtido(idpost: String): Boolean {
        database = helper!!.writableDatabase
        val ss = arrayOf(idpost, id_usuario)
        val cursor = database!!.rawQuery(
            "select * from " + "TabelaCurtidasPost" +
                    " where " + "idpost" + " = ? and " + "id_usuario" + " = ?", ss
        )
        var retorno = false
        if (cursor != null && cursor.moveToFirst()) {
            retorno = true
        }
        if (cursor != null) {
            cursor.close()
        }
        close()
        return retorno
    }

    /**
     * Toggles a post like the same way as clicouAtividadeCurtida but returns nothing, so callers
     * must call postEstaCurtido to learn the new state.
     */
    fun clicouPostCurtida(idpost: String) {
        if (!postEstaCurtido(idpost)) {
            database = helper!!.writableDatabase
            val valores = ContentValues()
            valores.put("idpost", idpost)
            valores.put("id_usuario", id_usuario)
            database!!.insert("TabelaCurtidasPost", null, valores)
        } else {
            database = helper!!.writableDatabase
            database!!.delete(
                "TabelaCurtidasPost", "idpost" +
                        " = ? and " + "id_usuario" + " = ?", arrayOf(idpost, id_usuario)
            )
        }
        close()
    }

    /**
     * Existence check for a like by this user on a comment, used by clicouComentarioCurtida.
     */
    fun comentarioEstaCurtido(idcomentario: String): Boolean {
        database = helper!!.writableDatabase
        val ss = arrayOf(idcomentario, id_usuario)
        val cursor = database!!.rawQuery(
            "select * from " + "TabelaCurtidasComentarios" + " where " +
                    "idcomentario" + " = ? and " + "id_usuario" + " = ?", ss
        )
        var retorno = false
        if (cursor != null && cursor.moveToFirst()) {
            retorno = true
        }
        if (cursor != null) {
            cursor.close()
        }
        close()
        return retorno
    }

    /**
     * Comment-like toggle with no return value; the delete removes every row matching the comment
     * and user.
     */
    fun clicouComentarioCurtida(idcomentario: String) {
        if (!comentarioEstaCurtido(idcomentario)) {
            database = helper!!.writableDatabase
            val valores = ContentValues()
            valores.put("idcomentario", idcomentario)
            valores.put("id_usuario", id_usuario)
            database!!.insert("TabelaCurtidasComentarios", null, valores)
        } else {
            database = helper!!.writableDatabase
            database!!.delete(
                "TabelaCurtidasComentarios", "idcomentario" +
                        " = ? and " + "id_usuario" + " = ?", arrayOf(idcomentario, id_usuario)
            )
        }
        close()
    }

    /**
     * True when the activity is among this user's favorites.
     */
    fun atividadeEhFavorita(idatividade: String): Boolean {
        database = helper!!.writableDatabase
        val ss = arrayOf(idatividade, id_usuario)
        val cursor = database!!.rawQuery(
            "select * from " + "TabelaFavAtividades" + " where " +
                    "idatividade" + " = ? and " + "id_usuario" + " = ?", ss
        )
        var retorno = false
        if (cursor != null && cursor.moveToFirst()) {
            retorno = true
        }
        if (cursor != null) {
            cursor.close()
        }
        close()
        return retorno
    }

    /**
     * Favorite toggle for activities; the returned boolean is the new state, true after adding and
     * false after removing.
     */
    fun clicouAtividadeFavoritar(idatividade: String): Boolean {
        val retorno: Boolean
        if (!atividadeEhFavorita(idatividade)) {
            database = helper!!.writableDatabase
            val valores = ContentValues()
            valores.put("idatividade", idatividade)
            valores.put("id_usuario", id_usuario)
            database!!.insert("TabelaFavAtividades", null, valores)
            retorno = true
        } else {
            database = helper!!.writableDatabase
            database!!.delete(
                "TabelaFavAtividades", "idatividade" +
                        " = ? and " + "id_usuario" + " = ?", arrayOf(idatividade, id_usuario)
            )
            retorno = false
        }
        close()
        return retorno
    }

    /**
     * Existence check that clicouExpositorFavoritar uses to choose between insert and delete.
     */
    fun expositorEhFavorito(idexpositor: String): Boolean {
        database = helper!!.writableDatabase
        val ss = arrayOf(idexpositor, id_usuario)
        val cursor = database!!.rawQuery(
            "select * from " + "TabelaFavExpositores" + " where " +
                    "idexpositor" + " = ? and " + "id_usuario" + " = ?", ss
        )
        var retorno = false
        if (cursor != null && cursor.moveToFirst()) {
            retorno = true
        }
        if (cursor != null) {
            cursor.close()
        }
        close()
        return retorno
    }

    /**
     * Same toggle pattern as clicouAtividadeFavoritar, applied to exhibitors.
     */
    fun clicouExpositorFavoritar(idexpositor: String): Boolean {
        val retorno: Boolean
        if (!expositorEhFavorito(idexpositor)) {
            database = helper!!.writableDatabase
            val valores = ContentValues()
            valores.put("idexpositor", idexpositor)
            valores.put("id_usuario", id_usuario)
            database!!.insert("TabelaFavExpositores", null, valores)
            retorno = true
        } else {
            database = helper!!.writableDatabase
            database!!.delete(
                "TabelaFavExpositores", "idexpositor" +
                        " = ? and " + "id_usuario" + " = ?", arrayOf(idexpositor, id_usuario)
            )
            retorno = false
        }
        close()
        return retorno
    }

    /**
     * Builds full Expositor objects for the user's favorite exhibitors by joining, in memory, the
     * favorite rows with the exhibitor list cached as JSON under the tag Expositores.
     */
    fun listarTodosExpositoresFavoritados(): ArrayList<Expositor> {
        database = helper!!.writableDatabase
        val ss = arrayOf(id_usuario)
        val cursor = database!!.rawQuery(
            "select * from " + "TabelaFavExpositores" + " where " +
                    "id_usuario" + " = ?", ss
        )
        val list: ArrayList<Expositor> = ArrayList<Expositor>()
        // A separate adapter with its own helper fetches the JSON. buscarJson ends by closing its
        // adapter's database and helper, and on this instance that would close the database the
        // cursor above was read from.
        val dbAdapter: DBAdapter = DBAdapter(mcontext!!)
        val objectMapper = ObjectMapper() //usando jackson
        // Fields in the cached JSON that Expositor lacks are ignored instead of failing the whole
        // parse.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false) //usando jackson
        var listaExpAux: List<Expositor> = ArrayList<Expositor>()
        val json = dbAdapter.buscarJson("Expositores")
        // buscarJson returns an empty array when no row has the tag, which leaves listaExpAux
        // empty and the result empty. Otherwise element 1 holds the JSON text; element 0 is the
        // row id and element 2 the tag.
        if (json.size > 0) {
            listaExpAux = objectMapper.readValue(
                json[1], object : TypeReference<List<Expositor>>() {}
            )
        }
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // Linear search for each favorite row: the first exhibitor whose id equals column
                // 2 is added and the search stops. Output therefore follows favorite-row order,
                // and favorites with no match in the cache are dropped.
                for (expositor: Expositor in listaExpAux) {
                    if (cursor.getString(2) == expositor.id) {
                        list.add(expositor)
                        break
                    }
                }
                cursor.moveToNext()
            }
        }
        if (cursor != null) {
            cursor.close()
        }
        close()
        return list
    }

    /**
     * Existence check for a favorite visitor of this user.
     */
    fun visitanteEhFavorito(idvisitante: String): Boolean {
        database = helper!!.writableDatabase
        val ss = arrayOf(idvisitante, id_usuario)
        val cursor = database!!.rawQuery(
            "select * from " + "TabelaFavUsuarios" + " where " +
                    "idvisitante" + " = ? and " + "id_usuario" + " = ?", ss
        )
        var retorno = false
        if (cursor != null && cursor.moveToFirst()) {
            retorno = true
        }
        if (cursor != null) {
            cursor.close()
        }
        close()
        return retorno
    }

    /**
     * Visitor favorite toggle; it returns true after adding and false after removing.
     */
    fun clicouVisitanteFavoritar(idvisitante: String): Boolean {
        val retorno: Boolean
        if (!visitanteEhFavorito(idvisitante)) {
            database = helper!!.writableDatabase
            val valores = ContentValues()
            valores.put("idvisitante", idvisitante)
            valores.put("id_usuario", id_usuario)
            database!!.insert("TabelaFavUsuarios", null, valores)
            retorno = true
        } else {
            database = helper!!.writableDatabase
            database!!.delete(
                "TabelaFavUsuarios", "idvisitante" +
                        " = ? and " + "id_usuario" + " = ?", arrayOf(idvisitante, id_usuario)
            )
            retorno = false
        }
        close()
        return retorno
    }

    /**
     * Resolves the user's favorite visitor ids to the Usuario objects held in
     * MeuSingleton.listaUsuarios. When that list is null, the cursor is not walked and the result
     * is empty.
     */
    fun listarTodosVisitantesFavoritados(): ArrayList<Usuario> {
        database = helper!!.writableDatabase
        val ss = arrayOf(id_usuario)
        val cursor = database!!.rawQuery(
            "select * from " + "TabelaFavUsuarios" + " where " +
                    "id_usuario" + " = ?", ss
        )
        val list: ArrayList<Usuario> = ArrayList<Usuario>()
        if ((MeuSingleton.getInstance().listaUsuarios != null) && cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                for (usuario: Usuario in MeuSingleton.getInstance().listaUsuarios!!) {
                    // Column 2 is compared with each Usuario id and the first match is added, so
                    // ids not present in the shared list are skipped.
                    if (cursor.getString(2) == usuario.id) {
                        list.add(usuario)
                        break
                    }
                }
                cursor.moveToNext()
            }
        }
        val apoio = ClasseApoio(mcontext!!)
        // The list is handed in place to ClasseApoio.colocarEmOrdemAlfabeticaUsuarios before it is
        // returned, so the result order is whatever that method leaves.
        apoio.colocarEmOrdemAlfabeticaUsuarios(list)
        if (cursor != null) {
            cursor.close()
        }
        close()
        return list
    }

    /**
     * Inserts the profile row. The user id comes from the Usuario argument, not from the id read
     * from preferences. Returns the row id or -1.
     */
    fun inserirUsuario(usuario: Usuario): Long {
        database = helper!!.writableDatabase
        val valores = ContentValues()
        valores.put("nome", usuario.nome)
        valores.put("emaillogin", usuario.emaillogin)
        valores.put("senha", usuario.senha)
        valores.put("foto", usuario.foto)
        valores.put("empresa", usuario.empresa)
        valores.put("cargo", usuario.cargo)
        valores.put("site", usuario.site)
        valores.put("telefone", usuario.telefone)
        valores.put("cidade", usuario.cidade)
        valores.put("pais", usuario.pais)
        valores.put("infosadicionais", usuario.infosadicionais)
        valores.put("tipologin", usuario.tipologin)
        valores.put("id_usuario", usuario.id)
        valores.put("versaoApp", "1.2")
        // Joins interest ids with a pipe and no leading separator: ids 3, 7 and 12 become
        // "3|7|12". buscarUsuario splits on the same character.
        var interessesAux = ""
        for (interesses: Interesses in usuario.listaInteresses) {
            if (interessesAux.isEmpty())
                interessesAux += interesses.id
            else interessesAux += "|" + interesses.id
        }
        valores.put("interesses", interessesAux)
        val retorno = database!!.insert("TabelaUsuario", null, valores)
        close()
        return retorno
    }

    /**
     * Updates the profile row whose id_usuario equals strings[5], using a fixed positional layout:
     * 0 nome, 1 emaillogin, 2 senha, 3 foto, 4 tipologin, and 6 to 13 empresa, cargo, site,
     * telefone, cidade, pais, infosadicionais and the pipe-joined interesses. The array needs at
     * least 14 entries. Returns the number of rows updated, or 0 if any step throws, including on
     * a shorter array.
     */
    fun atualizarUsuario(strings: Array<String>): Int {
        var retorno = 0
        try {
            database = helper!!.writableDatabase
            val valores = ContentValues()
            valores.put("nome", strings[0])
            valores.put("emaillogin", strings[1])
            valores.put("senha", strings[2])
            valores.put("foto", strings[3])
            valores.put("tipologin", strings[4])
            valores.put("empresa", strings[6])
            valores.put("cargo", strings[7])
            valores.put("site", strings[8])
            valores.put("telefone", strings[9])
            valores.put("cidade", strings[10])
            valores.put("pais", strings[11])
            valores.put("infosadicionais", strings[12])
            valores.put("interesses", strings[13])
            retorno = database!!.update(
                "TabelaUsuario", valores,
                "id_usuario" + " = ?",
                arrayOf(strings[5])
            )
            close()
        } catch (ex: Exception) {
            retorno = 0
        }
        return retorno
    }

    /**
     * Loads the profile row for the given id, or null when none exists. Unlike most methods here,
     * it filters by the argument rather than id_usuario. Columns are read by position 1 to 14.
     */
    fun buscarUsuario(idLogin: String): Usuario? {
        database = helper!!.writableDatabase
        var usuario: Usuario? = null
        val cursor = database!!.rawQuery(
            "select * from " + "TabelaUsuario" + " where " +
                    "id_usuario" + " = ?", arrayOf(idLogin)
        )
        if (cursor != null && cursor.moveToFirst()) {
            usuario = Usuario()
            usuario.nome = cursor.getString(1)
            usuario.emaillogin = cursor.getString(2)
            usuario.senha = cursor.getString(3)
            usuario.foto = cursor.getString(4)
            usuario.tipologin = cursor.getString(5)
            usuario.id = cursor.getString(6)
            usuario.empresa = cursor.getString(7)
            usuario.cargo = cursor.getString(8)
            usuario.site = cursor.getString(9)
            usuario.telefone = cursor.getString(10)
            usuario.cidade = cursor.getString(11)
            usuario.pais = cursor.getString(12)
            usuario.infosadicionais = cursor.getString(13)
            val interessesAux = cursor.getString(14)
            // Stored interest ids are matched against the full list from
            // ClasseApoio.listarInteresses. Ids absent from that list are dropped, and the result
            // follows that list's order, not the stored order. Example: "7|3" yields the interests
            // with ids 3 and 7 in the order listarInteresses gives them.
            val listaAux = interessesAux.split("|")
            val listaInteressesAux: List<Interesses> = ClasseApoio(null).listarInteresses()
            for (interesses: Interesses in listaInteressesAux) {
                for (aDadosAux: String in listaAux) {
                    if (interesses.id == aDadosAux) usuario.listaInteresses
                        .add(interesses)
                }
            }
        }
        if (cursor != null) {
            cursor.close()
        }
        close()
        return usuario
    }

    /**
     * Upserts cached JSON, where strings[0] is the row _id, strings[1] the JSON text and
     * strings[2] the tag. Whether a row exists is decided by tag, but the update targets _id, so
     * on an update strings[0] must be the id of the existing row for that tag, such as element 0
     * from buscarJson.
     */
    fun manipularJson(strings: Array<String>) {
        if (buscarJson(strings[2]).size == 0) {
            database = helper!!.writableDatabase
            val valores = ContentValues()
            valores.put("json", strings[1])
            valores.put("tag", strings[2])
            database!!.insert("TabelaJsons", null, valores)
        } else {
            database = helper!!.writableDatabase
            val valores = ContentValues()
            valores.put("json", strings[1])
            valores.put("tag", strings[2])
            database!!.update("TabelaJsons", valores, "_id = ?", arrayOf(strings[0]))
        }
        close()
    }

    //passar como parametro a tag do json procurado
    fun buscarJson(tag: String): Array<String> {
        // Returns the row for the tag as _id in text form followed by columns 1 and 2, which
        // callers treat as id, JSON and tag. When several rows share the tag, the loop keeps the
        // last. An empty array means no row was found.
        database = helper!!.writableDatabase
        var dados = emptyArray<String>()
        val cursor = database!!.rawQuery(
            "select * from " + "TabelaJsons" + " where tag = ?",
            arrayOf(tag)
        )
        if (cursor != null && cursor.moveToFirst()) {
            try {
                do {
                    dados = arrayOf(
                        cursor.getInt(0).toString(),
                        cursor.getString(1),
                        cursor.getString(2)
                    )
                } while (cursor.moveToNext())
            } catch (e: IOException) {
                return dados
            }
        }
        if (cursor != null) {
            cursor.close()
        }
        close()
        return dados
    }

    /**
     * Adds a note for the current user; data and hora must match dd/MM/yyyy and HH:mm:ss for
     * buscarTodasNotas to order it by time. Returns the row id or -1.
     */
    fun inserirNota(
        texto: String,
        data: String,
        hora: String,
        nomeExpAtiv: String,
        tipo: String
    ): Long {
        database = helper!!.writableDatabase
        val valores = ContentValues()
        valores.put("texto", texto)
        valores.put("nomeExpAtiv", nomeExpAtiv)
        valores.put("tipo", tipo)
        valores.put("data", data)
        valores.put("hora", hora)
        valores.put("id_usuario", id_usuario)
        val retorno = database!!.insert("TabelaNotas", null, valores)
        close()
        return retorno
    }

    /**
     * posicao is the note's _id as handed out in Nota.posicao by buscarTodasNotas; with the user
     * filter, only a row of the current user can match. Returns the number of rows deleted.
     */
    fun apagarNota(posicao: String): Long {
        database = helper!!.writableDatabase
        val retorno = database!!.delete(
            "TabelaNotas", "_id = ? and " +
                    "id_usuario" + " = ?", arrayOf(posicao, id_usuario)
        ).toLong()
        close()
        return retorno
    }

    /**
     * Reads the user's notes by column position and sorts them newest first before returning.
     */
    fun buscarTodasNotas(): ArrayList<Nota> {
        database = helper!!.writableDatabase
        val ss = arrayOf(id_usuario)
        val cursor = database!!.rawQuery(
            "select * from " + "TabelaNotas" + " where " +
                    "id_usuario" + " = ?", ss
        )
        val list: ArrayList<Nota> = ArrayList<Nota>()
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val nota: Nota = Nota()
                nota.texto = cursor.getString(1)
                nota.nomeExpAtiv = cursor.getString(2)
                nota.tipo = cursor.getString(3)
                nota.data = cursor.getString(4)
                nota.hora = cursor.getString(5)
                // The _id is kept as posicao so apagarNota and atualizarNota can address this row
                // later.
                nota.posicao = cursor.getString(0)
                list.add(nota)
                cursor.moveToNext()
            }
        }
        ordenarListaNotas(list)
        if (cursor != null) {
            cursor.close()
        }
        close()
        return list
    }

    //ordena a lista de notas pra exibir na ordem da mais nova para a mais velha
    private fun ordenarListaNotas(listaNotasAux: ArrayList<Nota>) {
        // The comparator parses each note's date and time with the pattern dd/MM/yyyy HH:mm:ss and
        // compares the second note's value with the first's, which reverses the natural order.
        // Example: if nota2 is an hour later than nota1, the result is positive and nota1 is
        // placed after nota2, so newer notes come first.
        listaNotasAux.sortWith({ nota1: Nota, nota2: Nota ->
            var dataHoraNota1: Date? = null
            val formatoDataHora = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
            var dataHoraNota2: Date? = null
            // If either parse throws, dataHoraNota1 is still null when the comparison runs, so it
            // yields 0 and the pair is treated as equal.
            try {
                dataHoraNota2 = formatoDataHora.parse(nota1.data + " " + nota1.hora)
                dataHoraNota1 = formatoDataHora.parse(nota2.data + " " + nota2.hora)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            dataHoraNota1?.compareTo(dataHoraNota2) ?: 0
        })
    }

    /**
     * Rewrites the text, date and time of the user's note whose _id is posicao, leaving
     * nomeExpAtiv and tipo unchanged. Returns the number of rows updated, or 0 if an exception is
     * thrown.
     */
    fun atualizarNota(texto: String, posicao: String, data: String, hora: String): Int {
        var retorno = 0
        try {
            database = helper!!.writableDatabase
            val valores = ContentValues()
            valores.put("texto", texto)
            valores.put("data", data)
            valores.put("hora", hora)
            retorno = database!!.update(
                "TabelaNotas", valores, "_id = ? and " +
                        "id_usuario" + " = ?", arrayOf(posicao, id_usuario)
            )
            close()
        } catch (ex: Exception) {
            retorno = 0
        }
        return retorno
    }

    /**
     * Reads the logged-in user id once from the private UsuarioInfo preferences under idLogin,
     * falling back to the given default when the key is absent. It also creates the helper that
     * every method opens the database through.
     */
    init {
        sharedPreferencesUser = context.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE)
        id_usuario = sharedPreferencesUser.getString("idLogin", "")
        helper = DBHelper(context)
        mcontext = context
    }
}
