/*
 * Holds one product's name, description, id, photo list and exhibitor, and passes it between
 * Android components as a Parcelable. CREATOR rebuilds an instance through the parcel constructor,
 * which reads the fields back in the order writeToParcel wrote them.
 */
package br.com.bratevan.abitrigo2019.bean

import android.os.Parcel
import android.os.Parcelable

class ProdutoExpositor() : Parcelable {

    var nomeProduto : String? = null
    var descricao : String? = null
    var idProduto : String? = null
    var fotos: ArrayList<String>? = null
    var expositor: Expositor? = null

    /**
     * Starts from the empty primary constructor, so every field is null until readFromParcel fills
     * it.
     */
    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(nomeProduto)
        parcel.writeString(descricao)
        parcel.writeString(idProduto)
        // The parcel carries only these four values; expositor is not written, so a rebuilt copy
        // has it null.
        parcel.writeStringList(fotos)
    }

    override fun describeContents(): Int {
        return 0
    }

    private fun readFromParcel(parcel: Parcel) {
        nomeProduto = parcel.readString()
        descricao = parcel.readString()
        idProduto = parcel.readString()
        // createStringArrayList gives null back when a null list was written.
        fotos = parcel.createStringArrayList()
    }

    companion object CREATOR : Parcelable.Creator<ProdutoExpositor> {
        override fun createFromParcel(parcel: Parcel): ProdutoExpositor {
            return ProdutoExpositor(parcel)
        }

        override fun newArray(size: Int): Array<ProdutoExpositor?> {
            return arrayOfNulls(size)
        }
    }
}
