package br.com.bratevan.abitrigo2019

import org.junit.rules.ExternalResource
import java.io.File

/**
 * Starts the stand-in server (stubs/servidor) on a free port, with fresh state, and points the
 * app at it through the "servidor" setting that ConexaoServidor reads.
 */
class ServidorDeTeste : ExternalResource() {

    private var processo: Process? = null
    lateinit var endereco: String

    public override fun before() {
        // Static state is reset first, since each test should start like a new process.
        AppDeTeste.processoNovo()
        val script = File("stubs/servidor/servidor.py").absolutePath
        // Port 0 lets the script pick a free port, and its first line reports it as "porta N".
        val p = ProcessBuilder("python3", script, "--porta", "0").redirectErrorStream(true).start()
        processo = p
        // readLine blocks until that line arrives; null means the process ended first.
        val primeira = p.inputStream.bufferedReader().readLine() ?: error("o servidor não iniciou")
        endereco = "http://127.0.0.1:" + primeira.removePrefix("porta ").trim()
        System.setProperty("servidor", endereco)
        // the rest of its output is drained so it never blocks
        Thread { p.inputStream.copyTo(java.io.OutputStream.nullOutputStream()) }.apply { isDaemon = true }.start()
    }

    public override fun after() {
        // Cleared so that later tests do not reach a stopped server.
        System.clearProperty("servidor")
        processo?.destroy()
        // Waits for the process to exit, so the port is free for the next test.
        processo?.waitFor()
    }
}
