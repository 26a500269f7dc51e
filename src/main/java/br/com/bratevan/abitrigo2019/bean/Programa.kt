/*
 * Holds one schedule entry, with activity, speaker and paper fields all as nullable strings, makes
 * it Parcelable, and adds or removes a matching Android calendar event for it.
 * criarOuRemoverEventoCalendario stores its action, activity, context and target entry in instance
 * fields and registers this object in MeuSingleton. It then checks calendar permissions; if any is
 * missing it requests them with code 80, and onRequestPermissionsResult replays the stored call
 * once all are granted. Start and end times are parsed into startTime and endTime, which
 * criarUriEvento reads, so they must be set before it runs. The companion also moves speakers of
 * one type to the front of a list, sorted by name.
 */
package br.com.bratevan.abitrigo2019.bean

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.provider.CalendarContract

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.interfaces.AlertDialogSimples
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import java.util.ArrayList
import java.util.Calendar
import java.util.Comparator
import java.util.TimeZone

/**
 * Also serves as its own permission callback. Only the data fields below are parcelled, so an
 * instance rebuilt from a Parcel has none of the calendar state fields set.
 */
class Programa() : Parcelable, ActivityCompat.OnRequestPermissionsResultCallback{

    var dia: String? = null
    var mesAno: String? = null
    var tipoatividade: String? = null
    var sala: String? = null
    var horario: String? = null
    var filtro: String? = null
    var cor: String? = null
    var titulo: String? = null
    var subhorario: String? = null
    var subtitulo: String? = null
    var subatividade: String? = null
    var briefing: String? = null
    var pergunta: String? = null
    var nome: String? = null
    var empresa: String? = null
    var tipopales: String? = null
    var email: String? = null
    var minicv: String? = null
    var foto: String? = null
    var id: String? = null
    var evento: String? = null
    var tituloTrab: String? = null
    var autoresTrab: String? = null
    var curtidas: String? = null
    var corLabel: String? = null
    var urlAnuncio: String? = null
    var canal: String? = null

    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    /**
     * A Parcel carries no field names, so readFromParcel must read the same 27 strings in exactly
     * this order; note that evento comes before id in both methods.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(dia)
        parcel.writeString(mesAno)
        parcel.writeString(tipoatividade)
        parcel.writeString(sala)
        parcel.writeString(horario)
        parcel.writeString(filtro)
        parcel.writeString(cor)
        parcel.writeString(titulo)
        parcel.writeString(subhorario)
        parcel.writeString(subtitulo)
        parcel.writeString(subatividade)
        parcel.writeString(briefing)
        parcel.writeString(pergunta)
        parcel.writeString(nome)
        parcel.writeString(empresa)
        parcel.writeString(tipopales)
        parcel.writeString(email)
        parcel.writeString(minicv)
        parcel.writeString(foto)
        parcel.writeString(evento)
        parcel.writeString(id)
        parcel.writeString(tituloTrab)
        parcel.writeString(autoresTrab)
        parcel.writeString(curtidas)
        parcel.writeString(corLabel)
        parcel.writeString(urlAnuncio)
        parcel.writeString(canal)
    }

    /**
     * Mirror of writeToParcel; changing the order in only one of the two methods shifts every
     * later field.
     */
    private fun readFromParcel(parcel: Parcel) {
        dia = parcel.readString()
        mesAno = parcel.readString()
        tipoatividade = parcel.readString()
        sala = parcel.readString()
        horario = parcel.readString()
        filtro = parcel.readString()
        cor = parcel.readString()
        titulo = parcel.readString()
        subhorario = parcel.readString()
        subtitulo = parcel.readString()
        subatividade = parcel.readString()
        briefing = parcel.readString()
        pergunta = parcel.readString()
        nome = parcel.readString()
        empresa = parcel.readString()
        tipopales = parcel.readString()
        email = parcel.readString()
        minicv = parcel.readString()
        foto = parcel.readString()
        evento = parcel.readString()
        id = parcel.readString()
        tituloTrab = parcel.readString()
        autoresTrab = parcel.readString()
        curtidas = parcel.readString()
        corLabel = parcel.readString()
        urlAnuncio = parcel.readString()
        canal = parcel.readString()
    }

    /**
     * Set by criarOuRemoverEventoCalendario and read by the permission callback and the private
     * helpers; they stay null until that first call, so the !! uses below throw if a helper runs
     * earlier.
     */
    private var acaoCalendarioRequerida: String? = null
    private var programa: Programa? = null
    private var mcontext: Context? = null
    private var activity: Activity? = null
    private var startTime: Long = 0
    private var endTime: Long = 0

    /**
     * ANDs the grant state of every listed permission, so it returns true only if all are granted,
     * and true for an empty list. If any is missing on API 23+, it requests the whole set under
     * callbackId and returns false, and the caller stops to wait for onRequestPermissionsResult.
     */
    private fun checkPermissions(callbackId: Int, vararg permissionsId: String): Boolean {
        var permissions = true
        for (p in permissionsId) {
            permissions = permissions && ContextCompat.checkSelfPermission(activity!!, p) == PackageManager.PERMISSION_GRANTED
        }
        if (!permissions && Build.VERSION.SDK_INT >= 23)
            activity!!.requestPermissions(permissionsId, callbackId)
        return permissions
    }

    /**
     * Only request code 80 is handled; results for any other code are ignored.
     */
    override fun onRequestPermissionsResult(callbackId: Int, permissions: Array<String>, grantResults: IntArray) {
        when (callbackId) {
            // The stored request is retried only when every requested permission was granted.
            80 -> if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) { //permissão de acesso a leitura e escrita de calendario
                criarOuRemoverEventoCalendario(acaoCalendarioRequerida!!, activity!!, mcontext!!, programa!!)
            } else { //permissoes negadas
                // An empty grantResults, which Android delivers when the request is interrupted,
                // also ends up here.
                AlertDialogSimples(activity, mcontext!!.resources.getString(R.string.Alerta), mcontext!!.resources.getString(R.string.O_aplicativo_não_tem_permissão_de_acesso_ao_calendario_))
            }
        }
    }

    /**
     * acao must equal "adicionar evento" or "remover evento" exactly; any other string computes
     * the times and then does nothing.
     */
    fun criarOuRemoverEventoCalendario(acao: String,
                                       activity: Activity,
                                       context: Context,
                                       programa: Programa) {
        this.activity = activity
        mcontext = context
        this.programa = programa
        this.acaoCalendarioRequerida = acao

        // Sets the singleton's appFoiParaBackgroundPermissao flag and stores this instance in
        // programaPermissaoCalendario before any permission prompt can appear.
        MeuSingleton.getInstance().let {
            it.appFoiParaBackgroundPermissao = true
            it.programaPermissaoCalendario = this
        }

        val p = arrayOf(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR)
        // Below Android M, permissions are granted at install time, so the check is skipped.
        val checkPermissions  = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) checkPermissions(80, *p) else true
        if (checkPermissions) {
            val dia = programa.dia!!.toInt()
            // Fixed character positions are read: horario "08:30-10:00" gives 8:30 to 10:00, and
            // the characters at indexes 2, 5 and 8 are skipped, so any separator works. subhorario
            // is used instead when subtitulo is non-empty. A shorter string or a non-digit throws.
            val horInicial: Int = if (programa.subtitulo!!.isEmpty()) programa.horario!!.substring(0, 2).toInt() else programa.subhorario?.substring(0, 2)?.toInt()!!
            val minInicial: Int = if (programa.subtitulo!!.isEmpty()) programa.horario!!.substring(3, 5).toInt() else programa.subhorario?.substring(3, 5)?.toInt()!!
            val horFinal: Int = if (programa.subtitulo!!.isEmpty()) programa.horario!!.substring(6, 8).toInt() else programa.subhorario?.substring(6, 8)?.toInt()!!
            val minFinal: Int = if (programa.subtitulo!!.isEmpty()) programa.horario!!.substring(9, 11).toInt() else programa.subhorario?.substring(9, 11)?.toInt()!!
            // The first two characters of mesAno give the month, for example "09" gives 9, stored
            // below as 8 because Calendar months count from zero.
            val mesAno = programa.mesAno!!.substring(0, 2).toInt()

            // getInstance starts from the current moment, so its seconds and milliseconds stay in
            // both timestamps.
            val hrInicioEvento = Calendar.getInstance(TimeZone.getDefault())
            hrInicioEvento.set(Calendar.HOUR_OF_DAY, horInicial)
            // o evento no calendário começa um minuto antes do horário da atividade
            hrInicioEvento.set(Calendar.MINUTE, minInicial - 1)
            // With a lenient Calendar a minute of -1 rolls back an hour: a start of 08:00 becomes
            // 07:59.
            hrInicioEvento.set(Calendar.YEAR, 2019)
            hrInicioEvento.set(Calendar.MONTH, mesAno - 1)
            hrInicioEvento.set(Calendar.DAY_OF_MONTH, dia)
            val tempoInicialTransmissao = hrInicioEvento.timeInMillis

            val hrTerminoEvento = Calendar.getInstance(TimeZone.getDefault())
            hrTerminoEvento.set(Calendar.HOUR_OF_DAY, horFinal)
            hrTerminoEvento.set(Calendar.MINUTE, minFinal)
            hrTerminoEvento.set(Calendar.YEAR, 2019)
            hrTerminoEvento.set(Calendar.MONTH, mesAno - 1)
            hrTerminoEvento.set(Calendar.DAY_OF_MONTH, dia)
            val tempoFinalTransmissao = hrTerminoEvento.timeInMillis

            startTime = tempoInicialTransmissao
            endTime = tempoFinalTransmissao

            if (acao == "adicionar evento") {
                val values = criarUriEvento()

                // If WRITE_CALENDAR is not granted at this point, the method returns without
                // inserting anything.
                val permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_CALENDAR)
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    return
                }
                val uri = mcontext!!.contentResolver
                        .insert(CalendarContract.Events.CONTENT_URI, values)
                // The last path segment of the inserted URI is the new event's row id; a null URI
                // ends the call with no reminder.
                val eventoID = uri?.lastPathSegment?.toInt() ?: return
                criarAlarmeEvento(eventoID)

                // The singleton flag is shared with the removal branch, so only one of these
                // notices appears during the singleton's lifetime.
                if (!MeuSingleton.getInstance().exibiuMsgCalendario) {
                    AlertDialogSimples(activity, mcontext!!.resources.getString(R.string.Atividadesalvanoseucalendário), mcontext!!.resources.getString(R.string.Vocêreceberáumalerta10minutosantesdoeventocomeçar_))
                    MeuSingleton.getInstance().exibiuMsgCalendario = true
                }
            } else if (acao == "remover evento") {
                // Scans every visible event, reading only its id and title.
                val proj = arrayOf(CalendarContract.Events._ID, CalendarContract.Events.TITLE)

                val cursor = mcontext!!.contentResolver
                        .query(CalendarContract.Events.CONTENT_URI, proj, null, null, null)

                val titleIndex = cursor!!.getColumnIndexOrThrow(CalendarContract.Events.TITLE)
                while (cursor.moveToNext()) {
                    val title = cursor.getString(titleIndex)
                    // A title match only triggers the delete. The delete itself selects by
                    // calendar id, the title chosen as in criarUriEvento, and the room, so it
                    // removes every such row, and the loop stops after the first match.
                    if (title == programa.titulo || title == programa.subtitulo!!) {
                        val titulo = if (programa.subtitulo!!.isEmpty()) programa.titulo else programa.subtitulo!!
                        // Uses the same default id as criarUriEvento, so it resolves to the
                        // calendar the add used as long as the writable calendar list is
                        // unchanged.
                        val calID = idCalendario(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 3 else 1)
                        mcontext!!.contentResolver.delete(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.CALENDAR_ID + "=? and " + CalendarContract.Events.TITLE + "=? and " + CalendarContract.Events.EVENT_LOCATION + "=?", arrayOf(calID.toString(), titulo, programa.sala!!))
                        if (!MeuSingleton.getInstance().exibiuMsgCalendario) {
                            AlertDialogSimples(activity, mcontext!!.resources.getString(R.string.Aviso), mcontext!!.resources.getString(R.string.Estaatividadefoiremovidatambémdoseucalendário_))
                            MeuSingleton.getInstance().exibiuMsgCalendario = true
                        }
                        break
                    }
                }
                cursor.close()
            }
        }
    }

    /**
     * The permission request does not block; the reminder insert below runs right away either way.
     */
    private fun criarAlarmeEvento(eventoID: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_CALENDAR)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.WRITE_CALENDAR), 80)
            }
        }
        val reminderValues = ContentValues()
        // "event_id" is the raw column name behind Reminders.EVENT_ID.
        reminderValues.put("event_id", eventoID)
        reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        reminderValues.put(CalendarContract.Reminders.MINUTES, 10)
        mcontext!!.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues)
    }

    /**
     * Needs startTime and endTime already set. The title prefers subtitulo, matching the title the
     * removal branch deletes by.
     */
    private fun criarUriEvento(): ContentValues {
        val values = ContentValues()
        values.put(CalendarContract.Events.DTSTART, startTime)
        values.put(CalendarContract.Events.DTEND, endTime)
        // TimeZone.getTimeZone falls back to GMT when the resource string is not a known zone id.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone(mcontext!!.resources.getString(R.string.time_zone)).id)
        if (programa!!.subtitulo!!.isNotEmpty()) {
            values.put(CalendarContract.Events.TITLE, programa!!.subtitulo!!)
        } else {
            values.put(CalendarContract.Events.TITLE, programa!!.titulo)
        }
        values.put(CalendarContract.Events.EVENT_LOCATION, programa!!.sala!!)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            values.put(CalendarContract.Events.CALENDAR_ID, idCalendario(3)) //calendarId
        } else {
            values.put(CalendarContract.Events.CALENDAR_ID, idCalendario(1)) //calendarId
        }
        return values
    }

    /**
     * Among calendars with at least contributor access, returns padrao if it is listed, otherwise
     * the first one found, otherwise padrao. For example, writable ids [1, 5] with padrao 3 give
     * 1; a null cursor or no rows give 3.
     */
    private fun idCalendario(padrao: Int): Int {
        val cursor = mcontext!!.contentResolver.query(CalendarContract.Calendars.CONTENT_URI,
                arrayOf(CalendarContract.Calendars._ID),
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=?",
                arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()), null) ?: return padrao
        cursor.use {
            var primeiro = -1
            while (it.moveToNext()) {
                val calId = it.getInt(0)
                if (calId == padrao) return padrao
                if (primeiro == -1) primeiro = calId
            }
            return if (primeiro == -1) padrao else primeiro
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this CREATOR object to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Programa> {
        override fun createFromParcel(parcel: Parcel): Programa {
            return Programa(parcel)
        }

        override fun newArray(size: Int): Array<Programa?> {
            return arrayOfNulls(size)
        }

        /**
         * Mutates and returns the given list. Entries whose tipopales equals condicao move to the
         * front, sorted by nome ignoring case, and the rest keep their order after them. For
         * example, [C(a), X(b), A(a)] with condicao "a" becomes [A, C, X]. A null tipopales or
         * nome throws.
         */
        fun ordenarPalestrantes(listaPalestrantes: ArrayList<Programa>, condicao: String): ArrayList<Programa> {
            val listaOrdenadaPalestrantes = ArrayList<Programa>()

            for (programa in listaPalestrantes)
                if (programa.tipopales!! == condicao)
                    listaOrdenadaPalestrantes.add(programa)

            listaOrdenadaPalestrantes.sortWith(Comparator { palestrante1, palestrante2 ->
                palestrante1.nome!!.compareTo(palestrante2.nome!!, true) })

            // Walking the sorted list backwards and inserting each item at index 0 leaves the
            // front in ascending order. remove uses equals, which Programa does not override, so
            // it matches by identity.
            for (itemTratado in listaOrdenadaPalestrantes.reversed())
                (listaPalestrantes as MutableList<Programa>).run {
                    remove(itemTratado)
                    add(0, itemTratado)
                }

            return listaPalestrantes
        }
    }
}
