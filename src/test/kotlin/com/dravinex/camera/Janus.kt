package com.dravinex.camera

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Test support: the real Janus (Debian's janus package) on the port of `janus.url`, started once per test
 * JVM (reused when the port already answers, so several Robolectric sandboxes share it) and stopped when
 * the JVM exits. Its configuration is Debian's default one (/etc/janus: WebSocket transport with the
 * janus-protocol subprotocol, video room 1234, no API secret), copied to a temporary folder with only
 * the WebSocket port changed to that of `janus.url`. Log: <java.io.tmpdir>/janus-<port>.log.
 */
object Janus {
    private val port = URI(System.getProperty("janus.url", "ws://127.0.0.1:8188")).port.takeIf { it > 0 } ?: 8188

    /**
     * Starts Janus if it is not running. Janus may also leave unanswered the requests of a new WebSocket client
     * that connects just as an earlier one is closed (each test's connections close when it ends, and the
     * probe's close here), so a test starts only after Janus has had a second for that.
     */
    @Synchronized
    fun start() {
        if (!answers(port)) launch()
        Thread.sleep(1000)
    }

    private fun launch() {
        val janus = System.getenv("PATH").orEmpty().split(File.pathSeparator).map { File(it, "janus") }
            .firstOrNull { it.canExecute() }
            ?: error("janus is not on PATH: the call tests need Debian's janus package (apt-get install janus)")
        val defaults = File("/etc/janus")
        check(File(defaults, "janus.jcfg").isFile) { "no Janus configuration in $defaults (Debian's janus package)" }
        val dir = Files.createTempDirectory("janus-$port-").toFile()
        defaults.listFiles()!!.filter { it.isFile }.forEach { it.copyTo(File(dir, it.name)) }
        val ws = File(dir, "janus.transport.websockets.jcfg")
        ws.writeText(ws.readText().replaceFirst(Regex("(?m)^(\\s*ws_port\\s*=\\s*)\\d+"), "$1$port"))
        val log = File(System.getProperty("java.io.tmpdir"), "janus-$port.log")
        // Run in the temporary folder: Janus may dump core when stopped, and that must not land in the checkout.
        val p = ProcessBuilder(janus.path, "-F", dir.path, "-N", "-L", log.path).directory(dir)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread {
            p.destroy()
            p.waitFor(5, TimeUnit.SECONDS)
            dir.deleteRecursively()
        })
        awaitPort(p, port, "janus", log)
        awaitAnswer(log)
    }

    /**
     * Janus opens its WebSocket port while it still loads its other transports, and a request sent then may get
     * no answer; so each attempt sends an info request on a new connection until one is answered.
     */
    private fun awaitAnswer(log: File) {
        val client = OkHttpClient()
        val request = Request.Builder().url("ws://127.0.0.1:$port").header("Sec-WebSocket-Protocol", "janus-protocol").build()
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            val answered = CountDownLatch(1)
            val socket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("""{"janus":"info","transaction":"ready"}""") }
                override fun onMessage(webSocket: WebSocket, text: String) { answered.countDown() }
            })
            val ok = answered.await(1, TimeUnit.SECONDS)
            socket.close(1000, null)
            if (ok) return
            check(System.currentTimeMillis() < end) { "janus did not answer a request on port $port, see $log" }
        }
    }
}
