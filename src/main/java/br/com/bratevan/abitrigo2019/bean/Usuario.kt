/*
 * Holds a user's profile, login data, interests and Facebook id, and passes it between components
 * as a Parcelable. writeToParcel and readFromParcel share one order that differs from the
 * declaration order, with the interest list in the middle and corLabel and idFB at the end.
 * CREATOR builds the copy through the parcel constructor.
 */
package br.com.bratevan.abitrigo2019.bean

import android.os.Parcel
import android.os.Parcelable

class Usuario() : Parcelable {
    var id: String? = null
    var nome: String? = null
    var corLabel: String? = null
    var emaillogin: String? = null
    var senha: String? = null
    var tipologin: String? = null
    var foto: String? = null
    var empresa : String? = null
    var cargo : String? = null
    var telefone : String? = null
    var site : String? = null
    var cidade : String? = null
    var pais : String? = null
    var infosadicionais : String? = null
    /**
     * Non-null and empty from the start, so readFromParcel can fill it in place.
     */
    var listaInteresses : ArrayList<Interesses> = arrayListOf()
    var idFB : String? = null

    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Starts with nome, not id; this sequence, not the property order, is what readFromParcel
        // must follow.
        parcel.writeString(nome)
        parcel.writeString(emaillogin)
        parcel.writeString(senha)
        parcel.writeString(id)
        parcel.writeString(tipologin)
        parcel.writeString(foto)
        parcel.writeString(empresa)
        parcel.writeString(cargo)
        parcel.writeString(telefone)
        parcel.writeString(site)
        parcel.writeString(cidade)
        parcel.writeString(pais)
        parcel.writeString(infosadicionais)
        // writeTypedList writes the item count and then each Interesses, so Interesses must be
        // Parcelable.
        parcel.writeTypedList(listaInteresses)
        parcel.writeString(corLabel)
        parcel.writeString(idFB)
    }

    override fun describeContents(): Int {
        return 0
    }

    private fun readFromParcel(parcel: Parcel) {
        nome = parcel.readString()
        emaillogin = parcel.readString()
        senha = parcel.readString()
        id = parcel.readString()
        tipologin = parcel.readString()
        foto = parcel.readString()
        empresa = parcel.readString()
        cargo = parcel.readString()
        telefone = parcel.readString()
        site = parcel.readString()
        cidade = parcel.readString()
        pais = parcel.readString()
        infosadicionais = parcel.readString()
        // Reads into the existing list using Interesses.CREATOR; afterwards it holds the written
        // items, and the strings that follow are read only after the whole list is consumed.
        parcel.readTypedList(listaInteresses, Interesses.CREATOR)
        corLabel = parcel.readString()
        idFB = parcel.readString()
    }

    companion object CREATOR : Parcelable.Creator<Usuario> {
        override fun createFromParcel(parcel: Parcel): Usuario {
            return Usuario(parcel)
        }

        override fun newArray(size: Int): Array<Usuario?> {
            return arrayOfNulls(size)
        }
    }
}
