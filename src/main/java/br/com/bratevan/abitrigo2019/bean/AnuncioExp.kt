/*
 * Plain mutable holder of three nullable strings, all starting null, with no logic.
 */
package br.com.bratevan.abitrigo2019.bean

class AnuncioExp() {

    var idExp: String ? = null
    var urlAnuncio: String ? = null
    var leu: String ? = null

}
