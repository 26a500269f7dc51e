/*
 * Mutable menu-entry holder with no logic; id starts at 0 and every string field starts null.
 */
package br.com.bratevan.abitrigo2019.bean

class MenuApp {

    var id : Int = 0

    var icone: String ? = null
    var tituloMenu: String ? = null
    var tituloBarra: String ? = null
    var keyMenu: String ? = null
    var valueMenu: String ? = null
    var ordem: String ? = null
    var nomeFragmentAd: String? = null

}
