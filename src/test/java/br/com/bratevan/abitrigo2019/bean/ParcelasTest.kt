package br.com.bratevan.abitrigo2019.bean

import android.os.Bundle
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A profile ("user", to the connection details) and the votes ("listaVotacaoTrabs", to the vote
 * screen) travel in fragment arguments; written to a Parcel, as saved state is, they come back whole.
 */
@RunWith(RobolectricTestRunner::class)
class ParcelasTest {

    private fun pelaParcel(argumentos: Bundle): Bundle {
        val parcel = Parcel.obtain()
        argumentos.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return parcel.readBundle(javaClass.classLoader)!!.also { parcel.recycle() }
    }

    @Test
    fun perfilComInteressesEVotosVoltamDaParcel() {
        val usuario = Usuario()
        usuario.nome = "Ana Pereira"
        usuario.listaInteresses = arrayListOf(Interesses("2", "Panificação"), Interesses("5", "Moagem"))
        usuario.corLabel = "#1E88E5"
        usuario.idFB = "10"
        val voto = Votacao()
        voto.id = "4"
        voto.titulo = "Fermentação natural"

        val volta = pelaParcel(Bundle().apply {
            putParcelable("user", usuario)
            putParcelableArrayList("listaVotacaoTrabs", arrayListOf(voto))
        })

        val lido = volta.getParcelable<Usuario>("user")!!
        assertEquals(listOf("2", "5"), lido.listaInteresses.map { it.id })
        assertEquals("#1E88E5", lido.corLabel)
        assertEquals("10", lido.idFB)
        val votos = volta.getParcelableArrayList<Votacao>("listaVotacaoTrabs")!!
        assertEquals("Fermentação natural", votos[0].titulo)
        assertEquals("4", votos[0].id)
    }

    /** A question comes back with its photo, and one that differs only in status is the same in a set. */
    @Test
    fun perguntaVoltaDaParcelComAFoto() {
        val pergunta = Pergunta()
        pergunta.nomeUsuario = "Ana Pereira"; pergunta.fotoUsuario = "ana.jpg"
        pergunta.data = "10/09/2019 10:00"; pergunta.pergunta = "Qual o teor de glúten?"; pergunta.status = "1"
        val lida = pelaParcel(Bundle().apply { putParcelable("pergunta", pergunta) }).getParcelable<Pergunta>("pergunta")!!
        assertEquals("ana.jpg", lida.fotoUsuario)
        lida.status = "0"
        assertEquals(true, hashSetOf(pergunta).contains(lida))
    }
}
