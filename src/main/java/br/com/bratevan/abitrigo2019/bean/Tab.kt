/*
 * Carries a tab's seven nullable text fields across Android components as a Parcelable.
 * writeToParcel and readFromParcel walk the fields in one fixed order, and CREATOR turns a parcel
 * back into a Tab through the secondary constructor.
 */
package br.com.bratevan.abitrigo2019.bean

import android.os.Parcel
import android.os.Parcelable

class Tab() : Parcelable {
    var slug: String? = null
    var tituloNivel1 : String? = null
    var tituloNivel2 : String? = null
    var conteudo : String? = null
    var site : String? = null
    var botaoSite : String? = null
    var id : String? = null

    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    /**
     * Each value goes in as a string, null included, so a later reader gets null back for any
     * unset field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(slug)
        parcel.writeString(tituloNivel1)
        parcel.writeString(tituloNivel2)
        parcel.writeString(conteudo)
        parcel.writeString(site)
        parcel.writeString(botaoSite)
        parcel.writeString(id)
    }

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each readString takes the next string in the parcel, so this order must mirror
     * writeToParcel; changing one side only shifts every later value into the wrong property.
     */
    private fun readFromParcel(parcel: Parcel) {
        slug = parcel.readString()
        tituloNivel1 = parcel.readString()
        tituloNivel2 = parcel.readString()
        conteudo = parcel.readString()
        site = parcel.readString()
        botaoSite = parcel.readString()
        id = parcel.readString()
    }

    companion object CREATOR : Parcelable.Creator<Tab> {
        override fun createFromParcel(parcel: Parcel): Tab {
            return Tab(parcel)
        }

        override fun newArray(size: Int): Array<Tab?> {
            return arrayOfNulls(size)
        }
    }

}
