/*
 * Note record of six strings that can pass between Android components in a Parcel. writeToParcel
 * flattens the fields in a fixed order, and CREATOR rebuilds an instance through the private
 * Parcel constructor, which reads them back in that same order.
 */
package br.com.bratevan.abitrigo2019.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Nota implements Parcelable
{
    public String texto;
    public String nomeExpAtiv;
    public String tipo;
    public String data;
    public String hora;
    public String posicao;

    public Nota()
    {
        super();
    }

    private Nota(Parcel in)
    {
        super();
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(texto);
        dest.writeString(nomeExpAtiv);
        dest.writeString(tipo);
        dest.writeString(data);
        dest.writeString(hora);
        dest.writeString(posicao);
    }

    /**
     * The reads must follow writeToParcel's order exactly, because a Parcel carries values by
     * position, not by name; any mismatch would swap fields silently.
     */
    private void readFromParcel(Parcel in)
    {
        texto       = in.readString();
        nomeExpAtiv = in.readString();
        tipo        = in.readString();
        data        = in.readString();
        hora        = in.readString();
        posicao     = in.readString();
    }

    public static final Creator<Nota> CREATOR = new Creator<Nota>()
    {
        public Nota createFromParcel(Parcel in)
        {
            return new Nota(in);
        }
        public Nota[] newArray(int size)
        {
            return new Nota[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }
}
