/*
 * Parcelable interest entry made of an id and a title. It can be built empty, from both values, or
 * from a Parcel via CREATOR.
 */
package br.com.bratevan.abitrigo2019.bean

import android.os.Parcel
import android.os.Parcelable

class Interesses() : Parcelable{

    var id : String ? = null
    var tituloInteresse: String ?= null


    constructor(id: String, titulo: String):this(){
        this.tituloInteresse = titulo
        this.id = id
    }

    // Parcelling part
    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    /**
     * The title is written before the id, the reverse of declaration order. readFromParcel reads
     * in this same order, so the two strings are not swapped.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.tituloInteresse)
        dest.writeString(this.id)

    }

    private fun readFromParcel(parcel: Parcel){
        this.tituloInteresse = parcel.readString()
        this.id = parcel.readString()

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Interesses> {
        override fun createFromParcel(parcel: Parcel): Interesses {
            return Interesses(parcel)
        }

        override fun newArray(size: Int): Array<Interesses?> {
            return arrayOfNulls(size)
        }
    }
}
