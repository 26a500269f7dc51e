/*
 * Mutable holder grouping a Usuario, a DBAdapter, photo bytes and several strings, with no
 * behaviour.
 */
package br.com.bratevan.abitrigo2019.bean

import br.com.bratevan.abitrigo2019.model.DBAdapter

class DataMeuPerfil {

    var user : Usuario? = null
    var datasorce: DBAdapter? = null
    var strIdsInterPHP : String? = null
    var urlFotoPerfil: String? = null
    var arBitmapFoto: ByteArray? = null
    var strSenha: String? = null


}
