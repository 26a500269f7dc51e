/*
 * Paper record (titulo, autores, resumo, pdf, slug) that can travel in a Parcel; CREATOR rebuilds
 * it through the Parcel constructor, which reads the fields back in the order writeToParcel wrote
 * them.
 */
package br.com.bratevan.abitrigo2019.bean;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class Trabalho implements Parcelable
{
    public String slug;
    public String titulo;
    public String autores;
    public String resumo;
    public String pdf;

    public Trabalho()
    {
        super();
    }

    public Trabalho(Parcel in)
    {
        super();
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(titulo);
        dest.writeString(autores);
        dest.writeString(resumo);
        dest.writeString(pdf);
        dest.writeString(slug);
    }

    /**
     * Reading order mirrors writeToParcel, with slug last even though it is declared first; a
     * reorder on one side must be made on the other too.
     */
    private void readFromParcel(Parcel in)
    {
        titulo  = in.readString();
        autores = in.readString();
        resumo  = in.readString();
        pdf     = in.readString();
        slug    = in.readString();
    }

    public static final Creator<Trabalho> CREATOR = new Creator<Trabalho>()
    {
        public Trabalho createFromParcel(Parcel in)
        {
            return new Trabalho(in);
        }

        public Trabalho[] newArray(int size)
        {
            return new Trabalho[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }
}
