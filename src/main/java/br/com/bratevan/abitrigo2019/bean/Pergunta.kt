/*
 * Holds a question with its author, date and status, and makes it Parcelable by writing and
 * reading all seven strings in one fixed order. equals and hashCode define identity by author
 * name, question text and date only. Collections therefore treat entries that match on those three
 * fields as duplicates.
 */
package br.com.bratevan.abitrigo2019.bean

import android.os.Parcel
import android.os.Parcelable

class Pergunta() : Parcelable{

    var nomeUsuario : String? = null
    var fotoUsuario : String? = null
    var data : String? = null
    var pergunta : String? = null
    var id_atividade : String ? = null
    var status : String ? = null
    var id_visitante : String ? = null


    // Parcelling part
    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    /**
     * Photo, activity id, status and visitor id are ignored, so two questions with the same
     * nomeUsuario, pergunta and data but different status compare equal. Any non-Pergunta,
     * including null, gives false.
     */
    override fun equals(other: Any?): Boolean {
       var same = false
        if(other is Pergunta) {
            if( this.nomeUsuario == other?.nomeUsuario && this.pergunta == other?.pergunta && this.data == other?.data ){
                same = true
            }
        }
        return same
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.nomeUsuario)
        dest.writeString(this.fotoUsuario)
        dest.writeString(this.data)
        dest.writeString(this.pergunta)
        dest.writeString(this.id_atividade)
        dest.writeString(this.status)
        dest.writeString(this.id_visitante)

    }

    /**
     * Reads in the write order: nomeUsuario, fotoUsuario, data, pergunta, id_atividade, status,
     * id_visitante.
     */
    private fun readFromParcel(parcel: Parcel){
        this.nomeUsuario = parcel.readString()
        this.fotoUsuario = parcel.readString()
        this.data = parcel.readString()
        this.pergunta = parcel.readString()
        this.id_atividade = parcel.readString()
        this.status = parcel.readString()
        this.id_visitante = parcel.readString()

    }

    /**
     * Hashes the three fields that equals compares.
     */
    override fun hashCode(): Int {
        // Uses the same three fields as equals, so equal objects get equal hashes. Null fields
        // count as 0. For example, with nomeUsuario and data null the result is 31 * (31 * 0 + 0)
        // + pergunta.hashCode(), which is just the question's hash.
        var result = nomeUsuario?.hashCode() ?: 0
        result = 31 * result + (data?.hashCode() ?: 0)
        result = 31 * result + (pergunta?.hashCode() ?: 0)
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Pergunta> {
        override fun createFromParcel(parcel: Parcel): Pergunta {
            return Pergunta(parcel)
        }

        override fun newArray(size: Int): Array<Pergunta?> {
            return arrayOfNulls(size)
        }
    }
}
