package com.dravinex.camera

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URL
import java.util.UUID

/**
 * Test support: the backend stand-in (stubs/backend, `backend.BackendServer`) as a separate process on the
 * port of `backend.url`, started once per test JVM (reused when the port already answers, so several
 * Robolectric sandboxes share it) and stopped when the JVM exits. Plus plain HTTP calls to its REST and
 * admin routes. Accounts persist for the life of the process: tests use fresh emails.
 */
object Backend {
    val url: String = System.getProperty("backend.url", "http://127.0.0.1:18080/")
    private val port = URI(url).port
    private var process: Process? = null

    @Synchronized
    fun start() {
        if (answers(port)) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val log = File(System.getProperty("java.io.tmpdir"), "backend-stand-in-$port.log")
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "backend.BackendServer", "$port")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start()
        process = p
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        awaitPort(p, port, "backend stand-in", log)
    }

    /** Status and body of one request; [auth] is the Authorization header value. */
    fun call(method: String, path: String, body: JSONObject? = null, auth: String? = null): Pair<Int, String> {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 5000
        c.readTimeout = 5000
        auth?.let { c.setRequestProperty("Authorization", it) }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = c.responseCode
        val text = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
        return code to text
    }

    fun state(): JSONObject = JSONObject(call("GET", "admin/state").second)

    /** The stand-in's record of an account (email, name, isVolunteer, fcmToken, connected …), or null. */
    fun account(email: String): JSONObject? {
        val all: JSONArray = state().getJSONArray("accounts")
        return (0 until all.length()).map { all.getJSONObject(it) }.firstOrNull { it.getString("email") == email.lowercase() }
    }

    fun admin(route: String, body: JSONObject) {
        val (code, text) = call("POST", "admin/$route", body)
        check(code == 200) { "admin/$route: $code $text" }
    }

    fun newEmail(tag: String) = "$tag-${UUID.randomUUID().toString().take(8)}@example.test"

    /** Registers an account (as volunteer too when asked) and returns the login response. */
    fun register(email: String, password: String, name: String, volunteer: Boolean = false): JSONObject {
        val reg = call("POST", "api/auth/register", JSONObject().put("email", email).put("password", password).put("full_name", name))
        check(reg.first in 200..299) { "register: $reg" }
        val token = JSONObject(reg.second).getString("accessToken")
        if (volunteer) check(call("POST", "api/volunteers/register", auth = "Bearer $token").first == 200)
        val login = call("POST", "api/auth/login", JSONObject().put("email", email).put("password", password))
        check(login.first == 200) { "login: $login" }
        return JSONObject(login.second)
    }
}

/** Whether something answers on 127.0.0.1:[port]. */
internal fun answers(port: Int): Boolean = try {
    Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) }
    true
} catch (e: Exception) {
    false
}

/** Waits up to 30 s for the process [p], called [name], to answer on [port]; fails if it exits first. */
internal fun awaitPort(p: Process, port: Int, name: String, log: File) {
    val end = System.currentTimeMillis() + 30_000
    while (!answers(port)) {
        check(p.isAlive) { "$name exited (${p.exitValue()}), see $log" }
        check(System.currentTimeMillis() < end) { "$name did not answer on port $port, see $log" }
        Thread.sleep(100)
    }
}
