/*
 * Runs real calls through a local Janus between the app, as a volunteer on PhoneCameraFragment,
 * and a simulated user. The user's signalling goes through a socket.io client (User), and its
 * media through a second WebRtcHelper driven by Side. Before each test, Janus is started and the
 * device gets permissions, overlay rights and two cameras. After each test, everything opened is
 * torn down and the CallManager singleton is cleared. volunteerOnDashboard must run before
 * ringAndAccept, because it sets main and listener, which later steps use to deliver intents.
 * Progress is read from status-text changes, log lines and backend socket events.
 */
package com.dravinex.camera

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import com.cameranewvision.R
import com.dravinex.camera.call.CallManager
import com.dravinex.camera.models.UserRole
import com.dravinex.camera.service.CallListenerService
import com.dravinex.camera.webrtc.WebRtcHelper
import com.dravinex.camera.webrtc.WebRtcView
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Job 18: a volunteer (this app, on the phone-camera screen) and a user (their phone's signalling on the
 * backend stand-in's socket, their media through the app's own WebRtcHelper) in a call through the real
 * Janus. The volunteer gets the call as the app gets it: the dashboard's listener service, the
 * incoming-call screen, Accept, MainActivity's start-call intent.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneCameraCallTest : AppTest() {
    /**
     * Set by volunteerOnDashboard; hangUp tears it down only if it was initialized.
     */
    private lateinit var main: ActivityController<MainActivity>
    /**
     * Stays null in tests that never start the listener service.
     */
    private var listener: ServiceController<CallListenerService>? = null
    /**
     * Every user-side helper and socket is recorded here so hangUp can end it.
     */
    private val userMedia = mutableListOf<WebRtcHelper>()
    private val sockets = mutableListOf<Socket>()

    @Before
    fun janusAndDevice() {
        Janus.start()
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        // Camera "0" faces back and "1" faces front; the camera-switch check later expects a move
        // from front to back.
        listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT).forEachIndexed { id, facing ->
            cameras.addCamera("$id", ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing) })
        }
    }

    @After
    fun hangUp() {
        // Each user-side helper ends its call before its WebRTC and Janus resources are released.
        userMedia.forEach { it.endCall(); it.releaseWebRtcAndJanus() }
        sockets.forEach { it.disconnect() }
        listener?.destroy()
        if (::main.isInitialized) main.pause().stop().destroy()
        // Reflection clears CallManager's static instance so the next test starts with no call
        // state; this relies on the field being named instance.
        CallManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) // a new process's call state
    }

    @Test
    fun volunteerAndUserInACall() {
        volunteerOnDashboard(bidirectional = true)
        val user = User()
        val statuses = statusesOf(ringAndAccept(user))
        val other = Side()
        // The user's media side joins the Janus room only after the volunteer has accepted.
        userMedia += WebRtcHelper(app, other).also { it.initializeWebRtcAndJanus() }
        val connected = app.getString(R.string.call_connected)
        // Waits up to 40 s for both sides to show the connected status and remote video, with at
        // least two subscriber connections logged, one per side.
        waitFor("both published and subscribed to each other", 40_000) {
            connected in statuses && connected in other.statuses && view<View>(R.id.remote_video_view).isShown &&
                other.remoteShown && ShadowLog.getLogsForTag("WebRtcFragment").count { it.msg.startsWith("Subscriber connection established") } >= 2
        }
        assertEquals("both joined room 1234", 2, ShadowLog.getLogsForTag("JanusClient").count { it.msg.startsWith("Joined room: 1234 ") })
        // Each side must reach these three statuses in this order, counting only the first time
        // each appears.
        val steps = listOf(R.string.status_joining_room, R.string.status_connecting, R.string.call_connected).map(app::getString)
        assertEquals(steps, statuses.filter { it in steps }.distinct())
        assertEquals(steps, other.statuses.filter { it in steps }.distinct())
        assertTrue("call service on", shadowOf(app as Application).allStartedServices.any { it.component?.className == CallForegroundService::class.java.name })
        val local = view<SurfaceViewRenderer>(R.id.local_video_view)
        assertTrue("bidirectional on: local preview", local.isShown && local.frameCount > 0)

        click(R.id.btn_mute_audio)
        assertEquals(android.R.drawable.ic_lock_silent_mode, icon(R.id.btn_mute_audio))
        assertTrue(logged("WebRtcManager", "Audio muted"))
        click(R.id.btn_mute_audio)
        assertEquals(android.R.drawable.ic_btn_speak_now, icon(R.id.btn_mute_audio))
        assertTrue(logged("WebRtcManager", "Audio enabled"))

        // The speaker button cycles through three icons. Speakerphone is off at ic_menu_call and
        // on again after the third click.
        val audio = app.getSystemService(AudioManager::class.java)
        assertTrue(audio.isSpeakerphoneOn)
        click(R.id.btn_speaker)
        assertEquals(android.R.drawable.ic_menu_call, icon(R.id.btn_speaker))
        assertFalse(audio.isSpeakerphoneOn)
        click(R.id.btn_speaker)
        assertEquals(android.R.drawable.ic_media_play, icon(R.id.btn_speaker))
        click(R.id.btn_speaker)
        assertEquals(android.R.drawable.ic_lock_silent_mode_off, icon(R.id.btn_speaker))
        assertTrue(audio.isSpeakerphoneOn)

        click(R.id.btn_toggle_camera)
        assertTrue("front to back camera", logged("WebRtcManager", "Switched camera (front: false)"))

        assertTrue(view<View>(R.id.zoom_slider_container).isShown && view<View>(R.id.rotation_slider_container).isShown)
        // Zoom progress 50 gives a scale of 2.0 on the remote container; rotation progress 90
        // rotates the remote view by 90 degrees.
        view<SeekBar>(R.id.slider_zoom).progress = 50
        assertEquals(2.0f, view<View>(R.id.remote_video_container).scaleX, 0.001f)
        assertEquals(2.0f, view<View>(R.id.remote_video_container).scaleY, 0.001f)
        view<SeekBar>(R.id.slider_rotation).progress = 90
        assertEquals(90f, view<View>(R.id.remote_video_view).rotation, 0.001f)

        click(R.id.btn_end_call)
        // Ending returns to the dashboard at once. Janus then logs the publisher leaving, and the
        // user's socket gets call:ended.
        assertTrue(screen is VolunteerDashboardFragment)
        assertTrue("call service stopped", CallForegroundService::class.java.name in stoppedServices())
        waitFor("the user's side sees the volunteer leave the room") {
            ShadowLog.getLogsForTag("JanusClient").any { it.msg.trim().matches(Regex("Publisher leaving: \\d+")) }
        }
        waitFor("the user's phone told the call ended") { "call:ended" in user.events }
        settle(1000)
        // After a settle, no Janus error may have been logged while leaving.
        assertFalse("Janus refused a request on the way out", logged("JanusClient", "Janus error"))
    }

    @Test
    fun bidirectionalRuleAndTheOtherEnds() {
        volunteerOnDashboard(bidirectional = false)
        val user = User()
        val statuses = statusesOf(ringAndAccept(user))
        waitFor("in the room", 30_000) { app.getString(R.string.status_ready_for_call) in statuses }
        settle(500)
        // With bidirectional video off, the camera switch and the local preview are both hidden.
        assertEquals("bidirectional off: no camera switch", View.GONE, view<View>(R.id.btn_toggle_camera).visibility)
        assertEquals("bidirectional off: no local preview", View.GONE, view<View>(R.id.local_video_view).visibility)
        // The preference change is picked up by a periodic check within 5 s. The camera switch
        // appears only after a pause and resume.
        prefs.edit().putBoolean("bidirectional_video", true).commit()
        waitFor("local preview shown by the periodic check", 5_000) { view<View>(R.id.local_video_view).isShown }
        main.pause().resume()
        assertTrue(view<View>(R.id.btn_toggle_camera).isShown)

        // The ongoing notification's End action, delivered to the service as the system delivers it.
        val service = Robolectric.buildService(CallForegroundService::class.java, lastStarted(CallForegroundService::class.java.name))
            .create().startCommand(0, 1).get()
        val end = shadowOf(service).lastForegroundNotification.actions.single()
        assertEquals(app.getString(R.string.call_notification_end_call), end.title)
        val leaves = leaveRequests()
        end.actionIntent.send()
        // The End action's intent is delivered to the service as a second start, with startId 2.
        Robolectric.buildService(CallForegroundService::class.java, lastStarted(CallForegroundService::class.java.name)).create().startCommand(0, 2)
        waitFor("back on the dashboard") { screen is VolunteerDashboardFragment }
        assertTrue("call service stopped", CallForegroundService::class.java.name in stoppedServices())
        assertTrue("left the room", leaveRequests() > leaves)

        // The user ends the next call from their side.
        ringAndAccept(user)
        // The session id comes from call:session-created, which the User socket records.
        user.socket.emit("call:end", JSONObject().put("sessionId", user.session))
        waitFor("back on the dashboard") { screen is VolunteerDashboardFragment }
        assertTrue("call service stopped", CallForegroundService::class.java.name in stoppedServices())

        // The volunteer leaves the next call with the system back.
        ringAndAccept(user)
        activity.onBackPressed()
        waitFor("back on the dashboard") { screen is VolunteerDashboardFragment }
        assertTrue("call service stopped", CallForegroundService::class.java.name in stoppedServices())
    }

    @Test
    fun callEndedWhileJanusIsUnreachableStopsItsRetry() {
        val url = System.getProperty("janus.url")
        // ServerSocket(0) picks a free port and closes it again, so nothing listens there and the
        // connection is refused.
        System.setProperty("janus.url", "ws://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        try {
            val side = Side()
            val helper = WebRtcHelper(app, side).also { it.initializeWebRtcAndJanus() }
            waitFor("connection refused") { app.getString(R.string.status_disconnected) in side.statuses }
            // Releasing during the refused state must cancel the reconnect. The 6-second settle
            // gives a pending retry time to show up in the log.
            helper.releaseWebRtcAndJanus()
            settle(6000)
            assertFalse("retried after the call ended", logged("JanusClient", "Attempting to reconnect"))
        } finally {
            // The original Janus URL is restored so later tests reach the real server.
            System.setProperty("janus.url", url)
        }
    }

    /** A signed-in, authorized, available volunteer on the dashboard, its call listener service running. */
    private fun volunteerOnDashboard(bidirectional: Boolean) {
        // Registers a volunteer, authorizes it through the admin call, stores the session and
        // turns availability on.
        val login = Backend.register(Backend.newEmail("helper"), "pw-1", "Vic", volunteer = true)
        Backend.admin("authorize", JSONObject().put("email", login.getJSONObject("user").getString("email")))
        storeSession(login, UserRole.VOLUNTEER)
        prefs.edit().putBoolean("bidirectional_video", bidirectional).putBoolean("volunteer_availability", true).commit()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = main.get()
        waitFor("registered on the socket") { logged("VolunteerDashboard", "Successfully registered as volunteer") }
        // The listener service that the dashboard started is built from its start intent, since
        // Robolectric does not run it.
        listener = Robolectric.buildService(CallListenerService::class.java, lastStarted(CallListenerService::class.java.name)).create().startCommand(0, 1)
        waitFor("listening for calls") { logged("CallListenerService", "Call listener registered") }
    }

    /** The user asks for a call; the volunteer accepts on the incoming-call screen; the camera screen opens. */
    private fun ringAndAccept(user: User): PhoneCameraFragment {
        user.socket.emit("call:request", JSONObject().put("duration_minutes", 5))
        // Waits for the incoming-call start intent, then opens that screen.
        val ring = Robolectric.buildActivity(IncomingCallActivity::class.java, nextStarted(IncomingCallActivity::class.java)).setup().get()
        ring.findViewById<View>(R.id.accept_button).performClick()
        main.newIntent(nextStarted(MainActivity::class.java))
        waitFor("camera screen") { screen is PhoneCameraFragment }
        // the user may end the call only once the stand-in has the answer (before it, an end cancels the ringing)
        waitFor("answered on the stand-in") { user.answered == user.session }
        return screen as PhoneCameraFragment
    }

    /** The user's phone on the backend stand-in's socket. */
    private inner class User {
        val events = CopyOnWriteArrayList<String>()
        @Volatile var session = 0
        @Volatile var answered = 0
        val socket: Socket

        init {
            val token = Backend.register(Backend.newEmail("caller"), "pw-1", "Una").getString("accessToken")
            // forceNew gives each User its own connection over WebSocket only, authenticated with
            // its access token.
            socket = IO.socket(Backend.url, IO.Options().apply { auth = mapOf("token" to token); forceNew = true; transports = arrayOf("websocket") })
            socket.on("call:session-created") { session = (it[0] as JSONObject).getInt("sessionId") }
            socket.on("call:ended") { events += "call:ended" }
            socket.on("call:answered") { answered = (it[0] as JSONObject).getInt("sessionId") }
            sockets += socket.connect()
            waitFor("user online") { socket.connected() }
        }
    }

    private fun nextStarted(activity: Class<out Activity>): Intent {
        var next: Intent? = null
        waitFor("${activity.simpleName} started") {
            // Drains the started-activity queue, skipping and discarding intents for other
            // classes, and keeps the first match found.
            next = shadowOf(app as Application).nextStartedActivity?.takeIf { it.component?.className == activity.name } ?: next
            next != null
        }
        return next!!
    }

    private fun leaveRequests() = ShadowLog.getLogsForTag("JanusClient").count { it.msg.startsWith("Sending leave request") }

    /**
     * The newest start intent for that service class; throws if none was started.
     */
    private fun lastStarted(service: String) = shadowOf(app as Application).allStartedServices.last { it.component?.className == service }

    /**
     * Drains the stopped-services queue, so each stop is seen only by the first check after it.
     */
    private fun stoppedServices() = generateSequence { shadowOf(app as Application).nextStoppedService }.map { it.component?.className }.toList()

    private fun statusesOf(camera: PhoneCameraFragment): MutableList<String> {
        val seen = CopyOnWriteArrayList<String>()
        // Records every status-text change in a thread-safe list.
        camera.binding.connectionStatus.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { seen += s.toString() }
        })
        return seen
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    /**
     * The resource id the button's drawable was created from identifies which icon is shown.
     */
    private fun icon(id: Int) = shadowOf(view<ImageButton>(id).drawable).createdFromResId

    /** The user's call screen, as WebRtcHelper drives it. */
    private inner class Side : WebRtcView {
        val statuses = CopyOnWriteArrayList<String>()
        @Volatile var remoteShown = false
        private val local = SurfaceViewRenderer(app)
        private val remote = SurfaceViewRenderer(app)
        /**
         * Guards against initializing the remote renderer twice when WebRtcHelper calls
         * initRemoteRenderer again.
         */
        private var remoteReady = false
        override fun getLocalVideoView() = local
        override fun getRemoteVideoSink(): VideoSink = remote
        override fun initRemoteRenderer(eglContext: EglBase.Context?) { if (!remoteReady) remote.init(eglContext, null).also { remoteReady = true } }
        override fun showRemoteVideo() { remoteShown = true }
        override fun hideRemoteVideo() {}
        override fun showVideoViews() {}
        /**
         * Collects every status WebRtcHelper reports, for the ordering and connected checks.
         */
        override fun updateConnectionStatus(status: String) { statuses += status }
        override fun toggleAudio() = true
        override fun toggleCamera() {}
        override fun onRemoteCallEnded() {}
    }
}
