/*
 * Plain holder for one content page: slug, Portuguese and English title and text, image and site.
 */
package br.com.bratevan.abitrigo2019.bean

class Conteudo {

    var slug: String ? = null
    var titulo: String ? = null
    var tituloEn: String ? = null
    var conteudo: String ? = null
    var conteudoEn: String ? = null
    var imagem: String ? = null
    var site: String ? = null

}
