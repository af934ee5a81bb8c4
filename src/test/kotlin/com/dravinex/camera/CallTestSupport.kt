package com.dravinex.camera

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.dravinex.camera.call.CallManager
import com.dravinex.camera.models.UserRole
import com.dravinex.camera.service.CallListenerService
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The other side of a call: a plain Socket.IO client signed in to the stand-in with an account's token,
 * recording the call events it receives.
 */
class Peer(login: JSONObject) : AutoCloseable {
    val id = login.getJSONObject("user").getInt("id")
    private val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    private val socket: Socket = IO.socket(Backend.url.trimEnd('/'), IO.Options().apply {
        auth = mapOf("token" to login.getString("accessToken"))
        forceNew = true // never the app's own manager
        reconnection = false
    })

    init {
        listOf("call:incoming", "call:answered", "call:no-volunteers", "call:cancelled", "call:ended").forEach { e ->
            socket.on(e) { args -> received += e to (args.firstOrNull() as? JSONObject ?: JSONObject()) }
        }
        socket.connect()
        val end = System.currentTimeMillis() + 10_000
        while (!socket.connected()) {
            check(System.currentTimeMillis() < end) { "peer $id did not connect" }
            Thread.sleep(20)
        }
    }

    fun emit(event: String, data: JSONObject) { socket.emit(event, data) }

    /** The last payload of [event] received, or null. */
    fun got(event: String): JSONObject? = received.lastOrNull { it.first == event }?.second

    override fun close() {
        socket.off()
        socket.disconnect()
    }
}

/** Base of the call tests: peers, the stand-in's event log, and the call state dropped after each test. */
abstract class CallTest : AppTest() {
    private val peers = mutableListOf<Peer>()
    private val services = mutableListOf<ServiceController<*>>()
    protected lateinit var controller: ActivityController<MainActivity>

    /** The host is online: Robolectric's default network has no capabilities, so the app would see none. */
    @Before
    fun hostOnline() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    @After
    fun dropCallState() {
        peers.forEach { it.close() }
        services.forEach { it.destroy() }
        if (::controller.isInitialized) controller.pause().stop().destroy() // stops a camera screen's preview
        CallManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    protected fun peer(login: JSONObject) = Peer(login).also { peers += it }

    /** A registered volunteer, authorized by the stand-in's admin; returns the login response. */
    protected fun volunteer(name: String): JSONObject {
        val email = Backend.newEmail(name.lowercase())
        val login = Backend.register(email, "pw-1", name, volunteer = true)
        Backend.admin("authorize", JSONObject().put("email", email).put("authorized", true))
        return login
    }

    protected fun email(login: JSONObject): String = login.getJSONObject("user").getString("email")
    protected fun idOf(login: JSONObject): Int = login.getJSONObject("user").getInt("id")

    /** A volunteer peer marked available over the socket, so that the stand-in rings it. */
    protected fun availableVolunteerPeer(): Peer {
        val login = volunteer("Peer")
        return peer(login).also {
            it.emit("volunteer:available", JSONObject().put("available", true))
            waitFor("peer available") { Backend.account(email(login))!!.getBoolean("available") }
        }
    }

    /** A signed-in, available volunteer whose CallListenerService runs (as the app starts it) and has registered. */
    protected fun volunteerListening(name: String = "Lina"): JSONObject {
        val login = volunteer(name)
        ShadowSettings.setCanDrawOverlays(true) // granted, as an available volunteer has it
        storeSession(login, UserRole.VOLUNTEER)
        prefs.edit().putBoolean("volunteer_availability", true).commit()
        services += Robolectric.buildService(CallListenerService::class.java).create().startCommand(0, 1)
        waitFor("listener registered") {
            logged("CallListenerService", "Call listener registered") && Backend.account(email(login))!!.getBoolean("available")
        }
        return login
    }

    protected val listener get() = services.last().get() as CallListenerService

    /** [caller] asks for a call; returns the incoming-call screen's intent, which the app started. */
    protected fun ring(caller: Peer): Intent {
        caller.emit("call:request", JSONObject().put("duration_minutes", 15))
        waitFor("incoming-call screen started") { shadowOf(app as Application).peekNextStartedActivity() != null }
        return nextStarted(IncomingCallActivity::class.java)
    }

    /** The incoming-call notification of [callId], if it is showing. */
    protected fun notification(callId: String): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(callId.hashCode() % 1000 + 2000)

    /** Payloads of the socket events the stand-in recorded for an account, in one direction ("in" or "out"). */
    protected fun events(accountId: Int, direction: String, event: String): List<JSONObject> {
        val all = Backend.state().getJSONArray("events")
        return (0 until all.length()).map { all.getJSONObject(it) }
            .filter { it.getInt("accountId") == accountId && it.getString("direction") == direction && it.getString("event") == event }
            .map { it.optJSONObject("data") ?: JSONObject() }
    }

    protected fun session(id: Int): JSONObject {
        val all = Backend.state().getJSONArray("sessions")
        return (0 until all.length()).map { all.getJSONObject(it) }.first { it.getInt("sessionId") == id }
    }

    protected fun grantCallPermissions() = shadowOf(app as Application).grantPermissions(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS
    )

    /** Starts MainActivity with [intent], keeping its controller (for new intents, pause and resume). */
    protected fun start(intent: Intent? = null): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return activity
    }

    /** The next activity the app started, checked to be of [type]. */
    protected fun nextStarted(type: Class<*>): Intent {
        val intent = shadowOf(app as Application).nextStartedActivity
        check(intent?.component?.className == type.name) { "expected ${type.simpleName} started, got $intent" }
        return intent
    }
}
