/*
 * Holds a timeline comment and makes it Parcelable: writeToParcel emits five strings, and
 * readFromParcel, called from the Parcel constructor, reads them back in the same order.
 * visitanteComentario and listaCurtidas are never written, so a copy rebuilt from a parcel has
 * both null.
 */
package br.com.bratevan.abitrigo2019.bean

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

class ComentarioTimeline() : Parcelable {

    var visitanteComentario: Usuario ? = null
    var id: String ? = null
    var idUsuario: String ? = null
    var texto: String? = null
    var foto: String? = null
    var listaCurtidas: ArrayList<Usuario> ? = null
    var data: String ? = null

    // Parcelling part
    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        dest.writeString(this.idUsuario)
        dest.writeString(this.texto)
        dest.writeString(this.foto)
        dest.writeString(this.data)

    }

    /**
     * The order must match writeToParcel exactly, because a Parcel is read by position.
     */
    private fun readFromParcel(parcel: Parcel){
        this.id = parcel.readString()
        this.idUsuario = parcel.readString()
        this.texto = parcel.readString()
        this.foto = parcel.readString()
        this.data = parcel.readString()

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel delegates to the Parcel constructor; newArray returns null slots for the
     * caller to fill.
     */
    companion object CREATOR : Parcelable.Creator<ComentarioTimeline> {
        override fun createFromParcel(parcel: Parcel): ComentarioTimeline {
            return ComentarioTimeline(parcel)
        }

        override fun newArray(size: Int): Array<ComentarioTimeline?> {
            return arrayOfNulls(size)
        }
    }
}
