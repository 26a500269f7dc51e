/*
 * Plain holder for a push message's date, message and content strings.
 */
package br.com.bratevan.abitrigo2019.bean

class Gcm {

    var data: String ? = null
    var mensagem: String ? = null
    var conteudo: String ? = null

}
