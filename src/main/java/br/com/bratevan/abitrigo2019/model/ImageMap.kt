/*
 * Shows an image at its own pixel size, scaled by mScale and shifted by a scroll offset, and maps
 * taps back onto exhibitor booth rectangles. Booths come from expositores(), which reads the
 * shared MeuSingleton list, else the local database, else starts one background download; areas()
 * rebuilds the Area list from the exhibitors on every call. Drags move the offset through moveTo,
 * which clamps it; a tap without a drag goes to tocou, which checks the drawn bubble first and
 * then the booths, and reports to the registered handlers. onDraw stores the bubble's screen
 * rectangle in retanguloBalao so that tocou can hit-test it.
 */
package br.com.bratevan.abitrigo2019.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import br.com.bratevan.abitrigo2019.bean.Expositor
import br.com.bratevan.abitrigo2019.bean.ProdutoExpositor
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import org.json.JSONArray
import java.util.Locale

/**
 * Planta da feira: mostra a imagem no tamanho original, deixa arrastar e avisa qual estande foi
 * tocado. As areas vem dos expositores (id, coordenadas "x1,y1,x2,y2" e callout, em pixels da
 * imagem); tocar uma area chama onImageMapClicked, tocar o balao chama onBubbleClicked.
 */
class ImageMap(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    /**
     * onImageMapClicked receives the booth id and this view, so a handler can call showBubble;
     * tapping a booth never opens the bubble by itself.
     */
    interface OnImageMapClickedHandler {
        fun onImageMapClicked(id: Int, imageMap: ImageMap)
        fun onBubbleClicked(id: Int)
    }

    /**
     * One booth: exhibitor id, rectangle in image pixels, and the bubble text.
     */
    private class Area(val id: Int, val rect: Rect, val texto: String)

    /**
     * Screen offset of the image's top-left corner; moveTo keeps it between a negative minimum and
     * 0, but assigning these fields directly skips that clamp.
     */
    var mScrollLeft = 0
    var mScrollTop = 0
    /**
     * Only originalScale sets this, to 1; onDraw and tocou both apply it, so drawing and
     * hit-testing stay in step.
     */
    private var mScale = 1f
    private val handlers = ArrayList<OnImageMapClickedHandler>()
    /**
     * The booth whose bubble is shown, or null for none.
     */
    private var balao: Area? = null
    private val retanguloBalao = RectF()
    /**
     * Last touch point; during a drag it moves with each step, so dx and dy are increments, not
     * totals.
     */
    private var toqueX = 0f
    private var toqueY = 0f
    /**
     * Set once a gesture passes the drag threshold; it stops ACTION_UP from counting as a tap.
     */
    private var arrastou = false
    /**
     * True while the download thread runs, so repeated calls don't start a second one.
     */
    private var buscando = false

    private val paintBalao = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#333333") }
    private val paintTexto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 14 * resources.displayMetrics.density
    }

    fun addOnImageMapClickedHandler(handler: OnImageMapClickedHandler) {
        handlers.add(handler)
    }

    fun originalScale() {
        mScale = 1f
        invalidate()
    }

    fun moveTo(x: Int, y: Int) {
        mScrollLeft = x
        mScrollTop = y
        limitarScroll()
        invalidate()
    }

    /**
     * Looks the id up in a freshly built area list; an unknown id leaves balao null, which hides
     * the bubble.
     */
    fun showBubble(id: Int) {
        balao = areas().firstOrNull { it.id == id }
        invalidate()
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        // Called for its side effect of starting the exhibitor load as soon as an image is set;
        // the returned list is discarded.
        expositores()
    }

    /**
     * The exhibitors as the exhibitor screens loaded them in this session. When none did (the floor
     * plan opened first) they come from the list those screens stored, else from the server as
     * those screens ask for them, so that tapping a booth can open its exhibitor.
     */
    private fun expositores(): List<Expositor> {
        val singleton = MeuSingleton.getInstance()
        if (singleton.listExpositoresTotais == null && !buscando) {
            val mapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            val json = DBAdapter(context).buscarJson("Expositores")
            // The second element of what buscarJson returns is parsed as the exhibitor array, with
            // unknown JSON fields ignored.
            if (json.isNotEmpty()) singleton.listExpositoresTotais = mapper.readValue(json[1], object : TypeReference<ArrayList<Expositor>>() {})
            else {
                // Set on the main thread before the thread starts, so calls made during the
                // download get the empty list instead.
                buscando = true
                val contexto = context.applicationContext
                Thread {
                    val lista = ArrayList<Expositor>()
                    try {
                        val parametros = linkedMapOf("tabelaexpositores" to "abitrigo2019_expo_lista",
                            "tabelaprodutos" to "abitrigo2019_expo_produtos", "tabeladocumentos" to "abitrigo2019_expo_documentos")
                        val array = JSONArray(ConexaoServidor.executaHttpPostParametros(
                            "http://www.eventosapp.example/app/config/expositores2019.php?", parametros, contexto))
                        for (i in 0 until array.length()) {
                            val o = array.getJSONObject(i)
                            // Entries with an empty empresa are skipped; an exception stops the
                            // loop, but entries added before it are still published below.
                            if (o.getString("empresa").isEmpty()) continue
                            val e = mapper.readValue(o.toString(), Expositor::class.java)
                            // Outside Portuguese locales, profile, sponsor type and each product's
                            // name and description are replaced with the En fields; produtos
                            // arrives as a JSON string and is parsed again.
                            if (!Locale.getDefault().language.contains("pt")) {
                                e.perfil = o.getString("perfilEn")
                                e.tipoPatrocinador = o.getString("tipoPatrocinadorEn")
                                val produtos = JSONArray(o.getString("produtos"))
                                e.produtos = ArrayList((0 until produtos.length()).map { k ->
                                    mapper.readValue(produtos.getJSONObject(k).toString(), ProdutoExpositor::class.java).apply {
                                        descricao = produtos.getJSONObject(k).getString("descricaoEn")
                                        nomeProduto = produtos.getJSONObject(k).getString("nomeProdutoEn") } })
                            }
                            // Contact fields come from server keys that differ from the bean's
                            // property names.
                            e.nomeContato = o.getString("nome")
                            e.telefoneContato = o.getString("telefone")
                            e.siteContato = o.getString("site")
                            e.emailContato = o.getString("email")
                            lista.add(e)
                        }
                    } catch (e: Exception) {
                        // no exhibitors (offline or an "erro" reply): the plan shows without booths
                    }
                    Handler(Looper.getMainLooper()).post {
                        // Back on the main thread, the list is stored only if it is non-empty and
                        // the singleton is still unset; an empty result leaves it null, so a later
                        // call tries again.
                        if (lista.isNotEmpty() && singleton.listExpositoresTotais == null) singleton.listExpositoresTotais = lista
                        buscando = false
                        invalidate()
                    }
                }.start()
            }
        }
        return singleton.listExpositoresTotais ?: ArrayList()
    }

    private fun areas(): List<Area> {
        val areas = ArrayList<Area>()
        for (expositor in expositores()) {
            // Non-numeric parts are dropped, so exactly four integers are needed: "10, 20,110,80"
            // gives Rect(10,20,110,80), while "10,20,x,80" leaves three and that exhibitor gets no
            // area.
            val c = expositor.coordenadas?.split(",")?.mapNotNull { it.trim().toIntOrNull() }
            val id = expositor.id?.toIntOrNull()
            if (c != null && c.size == 4 && id != null) {
                // The bubble text is the callout, else the company name, else empty.
                val texto = if (expositor.callout.isNullOrEmpty()) expositor.empresa ?: "" else expositor.callout!!
                areas.add(Area(id, Rect(c[0], c[1], c[2], c[3]), texto))
            }
        }
        return areas
    }

    private fun limitarScroll() {
        // Without a drawable the offset is left unclamped.
        val d = drawable ?: return
        // The lowest offset lines the image's far edge up with the view's edge: a 1080 px view and
        // a 3000 px image at scale 1 give minX -1920, while an image narrower than the view gives
        // 0 and stays pinned at the left.
        val minX = minOf(0, width - (d.intrinsicWidth * mScale).toInt())
        val minY = minOf(0, height - (d.intrinsicHeight * mScale).toInt())
        mScrollLeft = mScrollLeft.coerceIn(minX, 0)
        mScrollTop = mScrollTop.coerceIn(minY, 0)
    }

    override fun onDraw(canvas: Canvas) {
        // super.onDraw is never called; the drawable is drawn at its intrinsic size under the
        // scroll translation and scale, so the ImageView's scaleType has no effect.
        val d = drawable ?: return
        canvas.save()
        canvas.translate(mScrollLeft.toFloat(), mScrollTop.toFloat())
        canvas.scale(mScale, mScale)
        d.setBounds(0, 0, d.intrinsicWidth, d.intrinsicHeight)
        d.draw(canvas)
        canvas.restore()

        // The bubble is drawn after restore, in screen coordinates, so its text keeps the same
        // size whatever mScale is.
        val area = balao ?: return
        val margem = 8 * resources.displayMetrics.density
        // The bubble is centred over the booth with its bottom on the booth's top edge; with
        // scroll -100, centerX 500 and scale 1, x is 400.
        val x = mScrollLeft + area.rect.centerX() * mScale
        val y = mScrollTop + area.rect.top * mScale
        val largura = paintTexto.measureText(area.texto) + 2 * margem
        val altura = paintTexto.textSize + 2 * margem
        retanguloBalao.set(x - largura / 2, y - altura, x + largura / 2, y)
        canvas.drawRoundRect(retanguloBalao, margem, margem, paintBalao)
        canvas.drawText(area.texto, retanguloBalao.left + margem, retanguloBalao.bottom - margem, paintTexto)
    }

    /**
     * Returning true for every event keeps the whole gesture coming to this view.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                toqueX = event.x
                toqueY = event.y
                arrastou = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - toqueX
                val dy = event.y - toqueY
                // A drag starts only after more than 10 px of combined horizontal and vertical
                // movement from the press point; after that every move scrolls.
                if (arrastou || Math.abs(dx) + Math.abs(dy) > 10) {
                    arrastou = true
                    moveTo(mScrollLeft + dx.toInt(), mScrollTop + dy.toInt())
                    toqueX = event.x
                    toqueY = event.y
                }
            }
            MotionEvent.ACTION_UP -> if (!arrastou) tocou(event.x, event.y)
        }
        return true
    }

    private fun tocou(x: Float, y: Float) {
        val area = balao
        // A tap on the bubble wins over any booth under it.
        if (area != null && retanguloBalao.contains(x, y)) {
            // Handlers are iterated over a copy, so one of them may register another during the
            // callback.
            for (h in ArrayList(handlers)) h.onBubbleClicked(area.id)
            return
        }
        // Converts screen to image pixels: with scroll -100 and scale 1, a tap at x 400 is image x
        // 500.
        val xImagem = ((x - mScrollLeft) / mScale).toInt()
        val yImagem = ((y - mScrollTop) / mScale).toInt()
        // When rectangles overlap, the first match in exhibitor order wins.
        val tocada = areas().firstOrNull { it.rect.contains(xImagem, yImagem) }
        if (tocada != null) {
            for (h in ArrayList(handlers)) h.onImageMapClicked(tocada.id, this)
        } else {
            // A tap on empty plan hides the bubble.
            balao = null
            invalidate()
        }
    }
}
