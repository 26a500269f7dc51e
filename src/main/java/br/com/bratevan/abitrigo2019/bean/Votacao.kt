package br.com.bratevan.abitrigo2019.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * Holds one voting item with its code, title, author, panel, session, rating and flags, all as
 * strings, and passes it as a Parcelable. Writing and reading share one order that does not follow
 * the declarations.
 */
class Votacao() : Parcelable {
    var id: String? = null
    var id_votacao: String? = null
    var codigo: String? = null
    var titulo: String? = null
    var autor: String? = null
    var painel: String? = null
    var sessao: String? = null
    var avaliacao: String? = null
    var mostrar_resultados: String? = null
    var ativo: String? = null
    var javotou: String? = null

    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    /**
     * Twelve strings go out, with titulo at the first and fifth positions.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(titulo)
        parcel.writeString(avaliacao)
        parcel.writeString(id)
        parcel.writeString(id_votacao)
        parcel.writeString(titulo)
        parcel.writeString(mostrar_resultados)
        parcel.writeString(ativo)
        parcel.writeString(codigo)
        parcel.writeString(sessao)
        parcel.writeString(painel)
        parcel.writeString(autor)
        parcel.writeString(javotou)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Must read the same twelve strings in the same positions; titulo is assigned twice, each time
     * from the matching slot, and any mismatch shifts every following field.
     */
    private fun readFromParcel(parcel: Parcel) {
        titulo = parcel.readString()
        avaliacao = parcel.readString()
        id = parcel.readString()
        id_votacao = parcel.readString()
        titulo = parcel.readString()
        mostrar_resultados = parcel.readString()
        ativo = parcel.readString()
        codigo = parcel.readString()
        sessao = parcel.readString()
        painel = parcel.readString()
        autor = parcel.readString()
        javotou = parcel.readString()
    }

    companion object CREATOR : Parcelable.Creator<Votacao> {
        override fun createFromParcel(parcel: Parcel): Votacao {
            return Votacao(parcel)
        }

        override fun newArray(size: Int): Array<Votacao?> {
            return arrayOfNulls(size)
        }
    }
}
