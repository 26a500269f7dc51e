/*
 * Holds one post with its text, photo, date, author, likes and comments, and passes it as a
 * Parcelable. The parcel round trip covers only the four string fields, so author and both lists
 * arrive null on the rebuilt copy.
 */
package br.com.bratevan.abitrigo2019.bean

import android.os.Parcel
import android.os.Parcelable

class Timeline() : Parcelable {
    var id: String? = null
    var texto: String? = null
    var foto: String? = null
    var data: String? = null
    var usuarioPost : Usuario? = null
    var listaCurtidas : ArrayList<Usuario>? = null
    var listaComentarios: ArrayList<ComentarioTimeline>? = null

    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    /**
     * The flags argument is not used; the four strings are written in the order readFromParcel
     * expects them.
     */
    override fun writeToParcel(parcel: Parcel, p1: Int) {
        parcel.writeString(id)
        parcel.writeString(texto)
        parcel.writeString(foto)
        parcel.writeString(data)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Reads the four strings in the same order they were written; the remaining fields keep their
     * null defaults.
     */
    private fun readFromParcel(parcel: Parcel) {
        id = parcel.readString()
        texto = parcel.readString()
        foto = parcel.readString()
        data = parcel.readString()
    }

    companion object CREATOR : Parcelable.Creator<Timeline> {
        override fun createFromParcel(parcel: Parcel): Timeline {
            return Timeline(parcel)
        }

        override fun newArray(size: Int): Array<Timeline?> {
            return arrayOfNulls(size)
        }
    }

}
