/*
 * Plain holder for one home-screen entry, all nullable strings, with Portuguese and English
 * labels.
 */
package br.com.bratevan.abitrigo2019.bean

class CustomInicio {

    var tipo: String ? = null
    var ordem: String ? = null
    var label: String ? = null
    var labelEn: String ? = null
    var imagem: String ? = null
    var nomeFragmentAd: String ? = null
    var keyInicial: String ? = null
    var valueInicial: String ? = null
    var urlVideo: String ? = null

}
