/*
 * Plain holder for a banner's image and link, both nullable strings.
 */
package br.com.bratevan.abitrigo2019.bean

class Banners {

    var imagem: String ? = null
    var link: String ? = null

}
