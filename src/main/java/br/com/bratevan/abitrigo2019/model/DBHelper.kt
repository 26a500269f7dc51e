/*
 * Defines the app's local SQLite schema of eleven tables and how it is built and rebuilt.
 * SQLiteOpenHelper opens the file named by NOME_BD and calls onCreate when the file does not yet
 * exist. It calls onUpgrade when VERSAO_BD is higher than the version stored in the file.
 * onUpgrade drops every table and then reuses onCreate, so an upgrade keeps the schema in step but
 * discards all locally stored rows.
 */
package br.com.bratevan.abitrigo2019.model

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The constructor is internal, so only code in the same module can create this helper.
 */
class DBHelper internal constructor(context: Context) :
    SQLiteOpenHelper(context, NOME_BD, null, VERSAO_BD) {

    /**
     * Runs the eleven CREATE statements in turn; no table references another, so their order does
     * not matter.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        sqLiteDatabase.execSQL(DATABASE_CREATE_JSONS)
        sqLiteDatabase.execSQL(DATABASE_CREATE_NOTAS)
        sqLiteDatabase.execSQL(DATABASE_CREATE_USUARIO)
        sqLiteDatabase.execSQL(DATABASE_AVALIACAO_ATV)
        sqLiteDatabase.execSQL(DATABASE_CURTIDAS_POSTS)
        sqLiteDatabase.execSQL(DATABASE_CURTIDAS_COMENTARIOS)
        sqLiteDatabase.execSQL(DATABASE_FAVORITOS_USUARIOS)
        sqLiteDatabase.execSQL(DATABASE_FAVORITOS_ATIVIDADES)
        sqLiteDatabase.execSQL(DATABASE_FAVORITOS_EXPOSITORES)
        sqLiteDatabase.execSQL(DATABASE_CURTIDAS_PROGRAMACAO)
        sqLiteDatabase.execSQL(DATABASE_ANUNCIO_EXPOSITORES)
    }

    /**
     * Both version numbers are ignored: any upgrade drops all eleven tables, so every saved note,
     * like, favourite and user row is lost. The names dropped here must match those created by the
     * statements below, or an old table would survive and the matching CREATE would fail.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TabelaJsons")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TabelaNotas")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TabelaUsuario")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TabelaAvaliacaoAtv")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TabelaCurtidasPost")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TabelaCurtidasComentarios")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TabelaFavUsuarios")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TabelaFavAtividades")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TabelaFavExpositores")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TabelaCurtidasProgramacao")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TabelaAnunciosExpositores")
        // Rebuilds the empty tables from the current statements, so after an upgrade the schema is
        // exactly what onCreate defines.
        onCreate(sqLiteDatabase)
    }

    companion object {
        private val NOME_BD = "abitrigo2019App"
        /**
         * Raising this number makes existing installs run onUpgrade on their next open, which
         * wipes the local data.
         */
        private val VERSAO_BD = 1

        /**
         * Every column except _id is NOT NULL, so inserts must supply all of them or SQLite
         * rejects the row; _id is assigned by AUTOINCREMENT.
         */
        private var DATABASE_CREATE_JSONS = "create table " +
                "TabelaJsons(_id integer not null primary key AUTOINCREMENT, " +
                "json text not null, tag text not null);"

        /**
         * Date and time are kept as separate text columns, so they sort and compare as strings,
         * not as real dates.
         */
        private var DATABASE_CREATE_NOTAS = "create table " +
                "TabelaNotas(_id integer not null primary key AUTOINCREMENT, " +
                "texto text not null, nomeExpAtiv text not null, tipo text not null, data text not null, hora text not null, id_usuario text not null);"

        /**
         * Holds the user's profile and login fields; all of them are NOT NULL, so a missing value
         * must be stored as an empty string, not null.
         */
        private var DATABASE_CREATE_USUARIO = "create table " +
                "TabelaUsuario(_id integer not null primary key AUTOINCREMENT, nome text not null, " +
                "emaillogin text not null, senha text not null, foto text not null," +
                "tipologin text not null, id_usuario text not null, " +
                "empresa text not null, " +
                "cargo text not null," +
                "site text not null, telefone text not null, " +
                "cidade text not null, " +
                "pais text not null, " +
                "infosadicionais text not null," +
                "interesses text not null, " +
                "versaoApp text not null);"

        private var DATABASE_AVALIACAO_ATV = "create table " +
                "TabelaAvaliacaoAtv(_id integer not null primary key AUTOINCREMENT, id_usuario text not null, " +
                "idatividade text not null, avaliacao text not null);"

        /**
         * Each like or favourite table from here down stores one row per user id and target id
         * pair. There is no UNIQUE constraint, so inserting the same pair twice gives two rows
         * unless the caller checks first.
         */
        private var DATABASE_CURTIDAS_POSTS = "create table " +
                "TabelaCurtidasPost(_id integer not null primary key AUTOINCREMENT, id_usuario text not null, " +
                "idpost text not null);"

        private var DATABASE_CURTIDAS_COMENTARIOS = "create table " +
                "TabelaCurtidasComentarios(_id integer not null primary key AUTOINCREMENT, id_usuario text not null, " +
                "idcomentario text not null);"

        private var DATABASE_FAVORITOS_USUARIOS = "create table " +
                "TabelaFavUsuarios(_id integer not null primary key AUTOINCREMENT, id_usuario text not null, " +
                "idvisitante text not null);"

        private var DATABASE_FAVORITOS_ATIVIDADES = "create table " +
                "TabelaFavAtividades(_id integer not null primary key AUTOINCREMENT, id_usuario text not null, " +
                "idatividade text not null);"

        private var DATABASE_FAVORITOS_EXPOSITORES = "create table " +
                "TabelaFavExpositores(_id integer not null primary key AUTOINCREMENT, id_usuario text not null, " +
                "idexpositor text not null);"

        private var DATABASE_CURTIDAS_PROGRAMACAO = "create table " +
                "TabelaCurtidasProgramacao(_id integer not null primary key AUTOINCREMENT, id_usuario text not null, " +
                "idatividade text not null);"

        /**
         * The leu column is text, not a boolean, so callers must agree on the string values they
         * write into it.
         */
        private var DATABASE_ANUNCIO_EXPOSITORES = "create table " +
                "TabelaAnunciosExpositores(_id integer not null primary key AUTOINCREMENT, id_usuario text not null, " +
                "idexpositor text not null, leu text not null, urlanuncio text not null);"


    }
}
