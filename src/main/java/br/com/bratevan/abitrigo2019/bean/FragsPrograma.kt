/*
 * Parcelable pair of position strings. writeToParcel writes numeroPosicaoFrag and then
 * numeroPosicaoObj, and readFromParcel, run by the Parcel constructor that CREATOR calls, reads
 * them back in that order.
 */
package br.com.bratevan.abitrigo2019.bean

import android.os.Parcel
import android.os.Parcelable

class FragsPrograma(): Parcelable {

    var numeroPosicaoFrag: String ? = null
    var numeroPosicaoObj: String ? = null


    //Parcel part
    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.numeroPosicaoFrag)
        dest.writeString(this.numeroPosicaoObj)

    }

    /**
     * Swapping these two reads would silently exchange the two values, because both are strings
     * and the Parcel is read by position.
     */
    private fun readFromParcel(parcel: Parcel){
        this.numeroPosicaoFrag = parcel.readString()
        this.numeroPosicaoObj = parcel.readString()

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FragsPrograma> {
        override fun createFromParcel(parcel: Parcel): FragsPrograma {
            return FragsPrograma(parcel)
        }

        override fun newArray(size: Int): Array<FragsPrograma?> {
            return arrayOfNulls(size)
        }
    }
}
