package br.com.bratevan.abitrigo2019.ui

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.push.NotificationExtenderOneSignal
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExploraI12Test {
    @get:Rule val servidor = ServidorDeTeste()

    @Test fun outros() {
        AppDeTeste.iniciarProvedores(); AppDeTeste.logar()
        val p = AppDeTeste.abrirPrincipal()
        val t = AppDeTeste.abrirMenu(p, "TabFragment")
        AppDeTeste.esperar(1500)
        var lv = t.view!!.findViewById<ListView>(R.id.listViewObjetos)
        println("XX tab n1 " + lv.adapter?.count + " titulo " + p.supportActionBar?.title)
        lv.performItemClick(lv.adapter.getView(0, null, lv), 0, 0)
        AppDeTeste.esperar(1500)
        val t2 = AppDeTeste.telaAtual(p)!!
        lv = t2.view!!.findViewById<ListView>(R.id.listViewObjetos)
        println("XX tab n2 " + t2 + " " + lv.adapter?.count + " titulo " + p.supportActionBar?.title)
        lv.performItemClick(lv.adapter.getView(0, null, lv), 0, 0)
        AppDeTeste.esperar(1500)
        val d = AppDeTeste.telaAtual(p)!!
        println("XX det " + d + " " + shadowOf(d.view!!.findViewById<android.webkit.WebView>(R.id.wbConteudoDT)).lastLoadDataWithBaseURL?.data + " bt " + d.view!!.findViewById<TextView>(R.id.btInscricao).text + " titulo " + p.supportActionBar?.title)
        p.onBackPressed(); AppDeTeste.esperar(1000)
        println("XX back " + AppDeTeste.telaAtual(p) + " nivel " + MeuSingleton.instance.nivel)
        p.onBackPressed(); AppDeTeste.esperar(1000)
        println("XX back2 " + AppDeTeste.telaAtual(p) + " nivel " + MeuSingleton.instance.nivel)
        for (n in 0..1) {
            val w = AppDeTeste.abrirMenu(p, "WebFragment", n)
            println("XX web$n " + shadowOf(w.view!!.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
        }
        val pdf = AppDeTeste.abrirMenu(p, "PDFFragment")
        AppDeTeste.esperar(3000)
        println("XX pdf " + pdf)
        val loc = AppDeTeste.abrirMenu(p, "LocalizacaoEventoFragment")
        for (id in listOf(R.id.btWaze, R.id.btGoogle, R.id.btMoovit)) {
            try { loc.view!!.findViewById<View>(id).performClick(); println("XX loc " + shadowOf(p).nextStartedActivity) } catch (e: Throwable) { println("XX loc erro " + e) }
        }
        loc.view!!.findViewById<View>(R.id.btVan).performClick(); AppDeTeste.esperar(500)
        val van = AppDeTeste.telaAtual(p)!!
        println("XX van " + van + " " + shadowOf(van.view!!.findViewById<android.webkit.WebView>(R.id.wbConteudoDT)).lastLoadDataWithBaseURL?.data)
        val tr = AppDeTeste.abrirMenu(p, "Trabalhos_Fragment")
        AppDeTeste.esperar(1500)
        lv = tr.view!!.findViewById<ListView>(R.id.listView)
        println("XX trab " + lv.adapter?.count)
        lv.performItemClick(lv.adapter.getView(0, null, lv), 0, 0)
        AppDeTeste.esperar(1000)
        val td = AppDeTeste.telaAtual(p)!!
        println("XX trabdet " + td + " " + td.view!!.findViewById<TextView>(R.id.tvTitulo).text)
        td.view!!.findViewById<View>(R.id.btVerTrabalho).performClick()
        AppDeTeste.esperar(1000)
        val tp = AppDeTeste.telaAtual(p)!!
        println("XX trabpdf " + tp + " " + shadowOf(tp.view!!.findViewById<android.webkit.WebView>(R.id.webPDF)).lastLoadedUrl)
    }

    @Test fun banner() {
        AppDeTeste.iniciarProvedores(); AppDeTeste.logar()
        val p = AppDeTeste.abrirPrincipal()
        println("XX contagem " + PreferenceManager.getDefaultSharedPreferences(p).getInt("contagem_banner", -1) + " bans " + MeuSingleton.instance.listaBanners?.size)
        val c = AppDeTeste.abrirMenu(p, "ConteudoFragment")
        val vb = c.view!!.findViewById<android.view.ViewGroup>(R.id.viewbanner)
        println("XX vb vis " + vb.visibility + " filhos " + vb.childCount)
        vb.getChildAt(0).performClick(); AppDeTeste.esperar(1000)
        val w = AppDeTeste.telaAtual(p)!!
        println("XX banner -> " + w + " " + shadowOf(w.view!!.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl + " titulo '" + p.supportActionBar?.title + "'")
    }

    @Test fun feedback() {
        AppDeTeste.iniciarProvedores(); AppDeTeste.logar()
        val p = AppDeTeste.abrirPrincipal()
        val fb = AppDeTeste.abrirMenu(p, "ConteudoFragment", 1)
        fb.view!!.findViewById<View>(R.id.btFeedback).performClick(); AppDeTeste.esperar(1000)
        val f = AppDeTeste.telaAtual(p)!!
        val tx = f.view!!.findViewById<android.widget.EditText>(R.id.feedback)
        println("XX ok0 " + p.toolbar?.menu?.findItem(R.id.menu_ok)?.isVisible + " size " + p.toolbar?.menu?.size())
        tx.setText("   "); AppDeTeste.esperar(300)
        println("XX ok espacos " + p.toolbar?.menu?.findItem(R.id.menu_ok)?.isVisible + " size " + p.toolbar?.menu?.size())
        tx.setText("Gostei do app"); AppDeTeste.esperar(300)
        println("XX ok texto " + p.toolbar?.menu?.findItem(R.id.menu_ok)?.isVisible + " size " + p.toolbar?.menu?.size())
        shadowOf(p).clickMenuItem(R.id.menu_ok); AppDeTeste.esperar(300)
        println("XX dlg1 " + (org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message }))
        f.view!!.findViewById<android.widget.EditText>(R.id.etEmailFeedback).setText("ana@")
        shadowOf(p).clickMenuItem(R.id.menu_ok); AppDeTeste.esperar(300)
        println("XX dlg2 " + (org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message }))
        f.view!!.findViewById<android.widget.EditText>(R.id.etEmailFeedback).setText("ana@exemplo.com")
        shadowOf(p).clickMenuItem(R.id.menu_ok); AppDeTeste.esperar(2000)
        println("XX dlg3 " + (org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message }))
    }

    @Test fun pushFechado() {
        AppDeTeste.logar()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        println("XX app " + app.javaClass)
        val am = app.getSystemService(android.app.ActivityManager::class.java)
        println("XX procs " + am.runningAppProcesses.map { it.processName + ":" + it.importance })
        shadowOf(am).setProcesses(listOf(android.app.ActivityManager.RunningAppProcessInfo().apply { processName = app.packageName; pkgList = arrayOf(app.packageName); importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE }))
        val intent = Intent(app, NotificationExtenderOneSignal::class.java).putExtra("body", "Sala 2 mudou").putExtra("titulo", "Aviso")
        Robolectric.buildService(NotificationExtenderOneSignal::class.java, intent).create().startCommand(0, 1)
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        println("XX notifs " + nm.allNotifications.size)
        val n = nm.allNotifications[0]
        val tap = shadowOf(n.contentIntent).savedIntent
        Robolectric.buildService(NotificationExtenderOneSignal::class.java, tap).create().startCommand(0, 2)
        val next = shadowOf(app).nextStartedActivity
        println("XX next " + next)
        println("XX contador " + PreferenceManager.getDefaultSharedPreferences(app).getString("contadorPushsNovos", "?"))
        AppDeTeste.iniciarProvedores()
        val p = Robolectric.buildActivity(AtividadePrincipal::class.java, next).setup().get()
        AppDeTeste.esperar(6000) { (p.mDrawerList?.adapter?.count ?: 0) > 0 }
        AppDeTeste.esperar(2000)
        println("XX principal " + AppDeTeste.telaAtual(p) + " fin " + p.isFinishing)
        val lista = p.mDrawerList!!
        for (i in 0 until lista.adapter.count) {
            val v = lista.adapter.getView(i, null, lista)
            val b = v.findViewById<TextView>(R.id.tvNumeroPush)
            if (b.visibility == View.VISIBLE) println("XX badge row $i = " + b.text)
        }
        println("XX notifs depois " + nm.allNotifications.size)
    }

    @Test fun pdf() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        AppDeTeste.iniciarProvedores(); AppDeTeste.logar()
        val p = AppDeTeste.abrirPrincipal()
        println("XX ---- pdf")
        val pdf = AppDeTeste.abrirMenu(p, "PDFFragment")
        AppDeTeste.esperar(5000)
        val pv = pdf.view!!.findViewById<com.github.barteksc.pdfviewer.PDFView>(R.id.pdfDoc)
        val cls = pv.javaClass
        for (n in listOf("state", "hasSize", "waitingDocumentConfigurator", "recycled", "decodingAsyncTask")) {
            val f = cls.getDeclaredField(n); f.isAccessible = true; println("XX pv $n = " + f.get(pv))
        }
        println("XX pv w=" + pv.width + " h=" + pv.height + " pages " + pv.pageCount)
    }

    @Test fun votar() {
        AppDeTeste.iniciarProvedores(); AppDeTeste.logar()
        val p = AppDeTeste.abrirPrincipal()
        val v1 = AppDeTeste.abrirMenu(p, "Votacao1Fragment")
        AppDeTeste.esperar(1500)
        var lv = v1.view!!.findViewById<ListView>(R.id.listViewTabela)
        println("XX vot " + lv.adapter?.count + " h=" + lv.height)
        lv.performItemClick(lv.adapter.getView(1, null, lv), 1, 0)
        AppDeTeste.esperar(1000)
        val v2 = AppDeTeste.telaAtual(p)!!
        lv = v2.view!!.findViewById<ListView>(R.id.listViewTabela)
        println("XX v2 " + v2 + " " + lv.adapter?.count + " children " + lv.childCount)
        v2.view!!.findViewById<View>(R.id.btnVotar).performClick(); AppDeTeste.esperar(1000)
        println("XX sem escolha " + AppDeTeste.telaAtual(p))
        lv.performItemClick(lv.getChildAt(1), 1, 0)
        v2.view!!.findViewById<View>(R.id.btnVotar).performClick(); AppDeTeste.esperar(2000)
        println("XX votou " + v2.view!!.findViewById<TextView>(R.id.tvResposta).text)
        p.onBackPressed(); AppDeTeste.esperar(2000)
        val v1b = AppDeTeste.telaAtual(p)!!
        lv = v1b.view!!.findViewById<ListView>(R.id.listViewTabela)
        for (i in 0 until lv.adapter.count) println("XX status " + (lv.adapter.getView(i, null, lv).findViewById<TextView>(R.id.tvStatusAtivacao)).text)
        val fb = AppDeTeste.abrirMenu(p, "ConteudoFragment", 1)
        fb.view!!.findViewById<View>(R.id.btFeedback).performClick(); AppDeTeste.esperar(1000)
        val f = AppDeTeste.telaAtual(p)!!
        println("XX fb " + f + " ok? " + p.toolbar?.menu?.findItem(R.id.menu_ok)?.isVisible)
    }

    @Test fun push() {
        AppDeTeste.iniciarProvedores(); AppDeTeste.logar()
        val p = AppDeTeste.abrirPrincipal()
        val prefs = PreferenceManager.getDefaultSharedPreferences(p)
        AppDeTeste.esperar(2000)
        println("XX contador antes " + prefs.getString("contadorPushsNovos", "?") + " tela " + AppDeTeste.telaAtual(p))
        val intent = Intent(p, NotificationExtenderOneSignal::class.java).putExtra("body", "Sala 2 mudou").putExtra("titulo", "Aviso")
        Robolectric.buildService(NotificationExtenderOneSignal::class.java, intent).create().startCommand(0, 1)
        AppDeTeste.esperar(500)
        println("XX contador depois " + prefs.getString("contadorPushsNovos", "?") + " mem " + MeuSingleton.instance.contadorPushMsgs)
        val lista = p.mDrawerList!!
        for (i in 0 until lista.adapter.count) {
            val v = lista.adapter.getView(i, null, lista)
            val b = v.findViewById<TextView>(R.id.tvNumeroPush)
            if (b.visibility == View.VISIBLE) println("XX badge row $i = " + b.text)
        }
        val ini = AppDeTeste.telaAtual(p)!!.view!!
        println("XX inicio layoutCnotif " + ini.findViewById<View>(R.id.layoutCnotif).visibility + " " + ini.findViewById<TextView>(R.id.tvContagem).text)
        val gcm = AppDeTeste.abrirMenu(p, "GCMFragment")
        AppDeTeste.esperar(2000)
        val lv = gcm.view!!.findViewById<ListView>(R.id.listViewGCM)
        println("XX gcm count " + lv.adapter.count)
        for (i in 0 until lv.adapter.count) {
            val v = lv.adapter.getView(i, null, lv)
            println("XX  " + v.findViewById<TextView>(R.id.tvTituloNoticias).text + " | " + v.findViewById<TextView>(R.id.tvDataNoticias).text + " en=" + v.isEnabled)
        }
        lv.performItemClick(lv.adapter.getView(0, null, lv), 0, 0)
        AppDeTeste.esperar(1000)
        println("XX depois do toque " + AppDeTeste.telaAtual(p))
        println("XX contador final " + prefs.getString("contadorPushsNovos", "?"))
    }

    @Test fun conteudo() {
        AppDeTeste.iniciarProvedores(); AppDeTeste.logar()
        val p = AppDeTeste.abrirPrincipal()
        val c = AppDeTeste.abrirMenu(p, "ConteudoFragment")
        AppDeTeste.esperar(2000)
        println("XX title " + p.title + " vp " + c.view!!.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).adapter?.count)
        val wv = c.view!!.findViewById<android.webkit.WebView>(R.id.wbConteudo)
        println("XX wv " + shadowOf(wv).lastLoadDataWithBaseURL?.data)
        shadowOf(p).clickMenuItem(R.id.menu_botao)
        AppDeTeste.esperar(1000)
        val w = AppDeTeste.telaAtual(p)!!
        println("XX depois botao " + w + " url " + shadowOf(w.view!!.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
        p.onBackPressed()
        AppDeTeste.esperar(5000)
        println("XX voltou " + AppDeTeste.telaAtual(p))
        AppDeTeste.abrirMenu(p, "TabFragment")
        AppDeTeste.esperar(8000)
        println("XX tab " + AppDeTeste.telaAtual(p))
    }
}
