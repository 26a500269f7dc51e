/*
 * Holds an exhibitor record and its ProdutoExpositor list, and makes it Parcelable. writeToParcel
 * streams eighteen strings and then the product list. readFromParcel, reached through the Parcel
 * constructor and CREATOR, reads them back in the same sequence. ordemPatrocinador,
 * tipoPatrocinador, ordemTipoPatrocinador and visivel are not written, so a copy rebuilt from a
 * parcel has them null.
 */
package br.com.bratevan.abitrigo2019.bean

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

class Expositor() : Parcelable {

     var id: String ?= null
     var empresa: String ?= null
     var estande: String ?= null
     var logotipo: String ? = null
     var nomeContato: String?= null
     var emailContato: String ?= null
     var telefoneContato: String ?= null
     var siteContato:String ?= null
     var perfil:String ?= null
     var centro : String ?= null
     var coordenadas : String ?= null
     var callout : String ?= null
     var localizacao: String ? = null
     var destaqueOrdem: String ? = null
     var urlAnuncio: String ? = null
     var urlAnuncio2: String ? = null
     var fotoAnuncio2: String ? = null
    var documentos: String ? = null
    var ordemPatrocinador: String ? = null
    var tipoPatrocinador: String ? = null
    var ordemTipoPatrocinador: String ? = null
    var produtos : ArrayList<ProdutoExpositor> ? = null
    var visivel: String ? = null // SE ESTÁ PRONTO PARA SER VISIVEL NA APP

    /**
     * This Creator is passed to readTypedList so that each product is rebuilt through the
     * ProdutoExpositor Parcel constructor. It is an instance property, so every Expositor creates
     * its own Creator object.
     */
    val CREATORP: Parcelable.Creator<ProdutoExpositor> = object : Parcelable.Creator<ProdutoExpositor> {
        override fun createFromParcel(source: Parcel): ProdutoExpositor {
            return ProdutoExpositor(source)
        }

        override fun newArray(size: Int): Array<ProdutoExpositor?> {
            return arrayOfNulls(size)
        }
    }

    constructor(source: Parcel) : this() {
        readFromParcel(source)
    }


    /**
     * This field order is the wire format. It does not follow declaration order: id is thirteenth,
     * and documentos sits between the two ad URLs. readFromParcel must mirror it line for line, or
     * values land in the wrong fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.empresa)
        dest.writeString(this.estande)
        dest.writeString(this.nomeContato)
        dest.writeString(this.telefoneContato)
        dest.writeString(this.siteContato)
        dest.writeString(this.emailContato)
        dest.writeString(this.perfil)
        dest.writeString(this.logotipo)
        dest.writeString(this.centro)
        dest.writeString(this.coordenadas)
        dest.writeString(this.callout)
        dest.writeString(this.localizacao)
        dest.writeString(this.id)
        dest.writeString(this.destaqueOrdem)
        dest.writeString(this.urlAnuncio)
        dest.writeString(this.documentos)
        dest.writeString(this.urlAnuncio2)
        dest.writeString(this.fotoAnuncio2)
        // writeTypedList writes a count and then each product through its own writeToParcel, which
        // requires ProdutoExpositor to be Parcelable.
        dest.writeTypedList(this.produtos)

    }

   /**
    * A Parcel holds no field names, so a missing or extra read here shifts every later string and
    * misreads the product list count.
    */
   private fun readFromParcel(parcel: Parcel){
        this.empresa = parcel.readString()
        this.estande = parcel.readString()
        this.nomeContato = parcel.readString()
        this.telefoneContato = parcel.readString()
        this.siteContato = parcel.readString()
        this.emailContato = parcel.readString()
        this.perfil = parcel.readString()
        this.logotipo = parcel.readString()
       this.centro = parcel.readString()
       this.coordenadas = parcel.readString()
       this.callout = parcel.readString()
       this.localizacao = parcel.readString()
       this.id = parcel.readString()
       this.destaqueOrdem = parcel.readString()
       this.urlAnuncio = parcel.readString()
       this.documentos = parcel.readString()
       this.urlAnuncio2 = parcel.readString()
       this.fotoAnuncio2 = parcel.readString()
       // readTypedList needs an existing list to fill
       val lista = ArrayList<ProdutoExpositor>()
       parcel.readTypedList(lista, CREATORP)
       // produtos is always a non-null list after reading, at worst empty.
       this.produtos = lista

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel delegates to the Parcel constructor; newArray returns null slots for the
     * caller to fill.
     */
    companion object CREATOR : Parcelable.Creator<Expositor> {
        override fun createFromParcel(parcel: Parcel): Expositor {
            return Expositor(parcel)
        }

        override fun newArray(size: Int): Array<Expositor?> {
            return arrayOfNulls(size)
        }
    }
}
