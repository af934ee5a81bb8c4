/*
 * Runs a signed-in user's USB camera call through MainActivity against a Janus server started
 * before each test. The camera is driven by the ausbc system properties. startUsbCall delivers the
 * start_call intent, to a new activity or to the running one, and returns the UsbCameraFragment.
 * manager and publisher reach WebRTC objects by reflection, while framesOn and statusesOf collect
 * frames and status texts from then on. Tests step the main looper clock to check the 500 ms delay
 * before startCall, then frames, controls and each way a call ends.
 */
package com.dravinex.camera

import android.Manifest
import android.app.Application
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.cameranewvision.R
import com.dravinex.camera.call.CallManager
import com.dravinex.camera.models.UserRole
import com.dravinex.camera.webrtc.FrameConverter
import com.dravinex.camera.webrtc.UsbWebRtcManager
import com.dravinex.camera.webrtc.WebRtcHelper
import com.dravinex.camera.webrtc.WebRtcManager
import com.jiangdg.ausbc.widget.AspectRatioTextureView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.webrtc.AudioTrack
import org.webrtc.JavaI420Buffer
import org.webrtc.NV21Buffer
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Job 19: a signed-in user's USB-camera call, opened by the start-call intent, with the AUSBC stand-in's
 * simulated camera (system properties `ausbc.format` / `ausbc.error`, `detachDevice`) and the real Janus.
 */
@RunWith(RobolectricTestRunner::class)
class UsbCallTest : AppTest() {
    /**
     * Null until the first startUsbCall; later calls in the same test send their intent to this
     * running activity.
     */
    private var controller: ActivityController<MainActivity>? = null
    /** Main-looper clock time at which the last start-call intent's camera opened. */
    private var openedAt = 0L

    /**
     * Runs before each test: permissions are granted and a user-needing-help session is stored
     * before any activity is built.
     */
    @Before
    fun janusAndUser() {
        Janus.start()
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        storeSession(Backend.register(Backend.newEmail("usb"), "pw-1", "Uma"), UserRole.USER_NEEDING_HELP)
    }

    @After
    fun closeScreen() {
        // System properties are process-wide, so a format or error set by one test must not reach
        // the next.
        System.clearProperty("ausbc.format")
        System.clearProperty("ausbc.error")
        // runCatching keeps a throwing lifecycle step from failing teardown.
        runCatching { controller?.pause()?.stop()?.destroy() }
        // Sets CallManager's private static instance field to null by reflection, dropping this
        // test's call state.
        CallManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun usbCallFromCameraOpenToEndCall() {
        val camera = startUsbCall()
        assertTrue("camera view in the container", view<FrameLayout>(R.id.camera_view_container).getChildAt(0) is AspectRatioTextureView)
        assertEquals(string(R.string.status_usb_camera_ready_starting_call), text(R.id.connection_status))
        assertEquals(View.GONE, view<View>(R.id.btn_start_call).visibility)
        val statuses = statusesOf(camera)
        // Steps the clock to 499 ms after the camera opened. With openedAt 1000 and the clock at
        // 1200, that idles 299 ms to 1499; one more millisecond then reaches 500 and startCall
        // runs once.
        idle(openedAt + 499 - SystemClock.uptimeMillis())
        assertEquals("call not started before 500 ms", 0, callsStarted())
        idle(1)
        assertEquals(1, callsStarted())

        // statuses was subscribed before the call started, so the connected text is caught even if
        // it is replaced later.
        waitFor("published in Janus room 1234", 30_000) { string(R.string.call_connected) in statuses }
        val manager = manager(camera)
        val published = publisher(manager).senders.map { it.track() }
        val video = published.filterIsInstance<VideoTrack>().single()
        assertSame("the USB track is the published one", manager.localVideoTrack, video)
        val frames = framesOn(video)
        waitFor("camera frames on the published track") { frames.size >= 3 }
        // With no ausbc.format set, frames reach the track as NV21 buffers at 640 by 480.
        assertEquals(Triple(NV21Buffer::class.java, 640, 480), frames.last())
        val local = view<SurfaceViewRenderer>(R.id.local_video_view)
        assertTrue("local preview shows the camera", local.isShown && local.frameCount > 0)

        // Muting must disable this published audio track itself, not only change the label.
        val mic = published.filterIsInstance<AudioTrack>().single()
        click(R.id.btn_mute_audio)
        assertEquals(string(R.string.btn_unmute_audio), text(R.id.btn_mute_audio))
        assertFalse(mic.enabled())
        click(R.id.btn_mute_audio)
        assertEquals(string(R.string.btn_mute_audio), text(R.id.btn_mute_audio))
        assertTrue(mic.enabled())

        // The output button starts on speaker and cycles earpiece, USB, speaker. Three clicks
        // return to the start, and only the speaker step turns speakerphone on.
        val audio = app.getSystemService(AudioManager::class.java)
        assertEquals(string(R.string.audio_output_speaker), text(R.id.btn_audio_output))
        assertTrue(audio.isSpeakerphoneOn)
        for ((label, speaker) in listOf(R.string.audio_output_earpiece to false, R.string.audio_output_usb to false, R.string.audio_output_speaker to true)) {
            click(R.id.btn_audio_output)
            assertEquals(string(label), text(R.id.btn_audio_output))
            assertEquals(speaker, audio.isSpeakerphoneOn)
        }

        click(R.id.btn_end_call)
        assertCallEnded()
        // Janus's reply arrives after the screen has already changed, so it is polled from the
        // client log.
        waitFor("Janus confirms the room was left") { janusLeft() }
    }

    @Test
    fun frameConversionOfBothFormats() {
        // YUYV (Y0 U Y1 V): luma kept, each chroma sample the mean of the two rows it covers.
        val yuyv = intArrayOf(10, 100, 20, 200, 30, 110, 40, 210, 50, 120, 60, 220, 70, 130, 80, 250).map { it.toByte() }.toByteArray()
        // For this 4 by 2 frame the U samples 100 and 110 of row one and 120 and 130 of row two
        // average to 110 and 120. The V samples 200, 210 and 220, 250 average to 210 and 230.
        val (y, u, v) = FrameConverter.convertYUYVToI420(yuyv, 4, 2)
        assertArrayEquals(bytes(10, 20, 30, 40, 50, 60, 70, 80), y)
        assertArrayEquals(bytes(110, 120), u)
        assertArrayEquals(bytes(210, 230), v)
        // A frame neither YUYV- nor NV21-sized: kept as far as it goes, black luma and neutral chroma after.
        assertArrayEquals(bytes(1, 2, 3, 0, 128, 128), FrameConverter.convertToNV21(bytes(1, 2, 3), 2, 2))
        // A 2 by 2 NV21 frame is 4 luma plus 2 chroma bytes, 6 in all. Three input bytes get one 0
        // luma and two 128 chroma bytes, and eight input bytes keep their first six.
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6), FrameConverter.convertToNV21(bytes(1, 2, 3, 4, 5, 6, 7, 8), 2, 2))

        // A camera delivering YUYV (2 bytes a pixel): its frames reach the video source as I420.
        System.setProperty("ausbc.format", "YUYV")
        val camera = startUsbCall()
        idle(500)
        val frames = framesOn(manager(camera).localVideoTrack!!)
        waitFor("converted YUYV frames on the track") { frames.size >= 3 }
        // YUYV frames arrive converted to JavaI420Buffer at the same 640 by 480.
        assertEquals(Triple(JavaI420Buffer::class.java, 640, 480), frames.last())
    }

    @Test
    fun cameraErrorUnplugOrBackEndsTheCall() {
        // The simulated camera fails to open with this reason, so no call starts.
        System.setProperty("ausbc.error", "no USB camera")
        startUsbCall()
        idle(1000)
        assertEquals(string(R.string.status_camera_error_with_reason, "no USB camera"), text(R.id.connection_status))
        assertTrue("Start Call stays offered", view<View>(R.id.btn_start_call).isShown)
        assertEquals("no call without a camera", 0, callsStarted())
        System.clearProperty("ausbc.error")

        // One unplug with an error reason and one without. callsStarted counts log lines over the
        // whole test, so it reads 1 and then 2.
        for ((n, error) in listOf("USB transfer failed", null).withIndex()) {
            val camera = startUsbCall()
            idle(500)
            assertEquals(n + 1, callsStarted())
            camera.detachDevice(error)
            shadowOf(Looper.getMainLooper()).idle()
            assertCallEnded()
        }

        startUsbCall()
        idle(500)
        // Back during a call must end it just as an unplug does.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertCallEnded()
    }

    @Test
    fun callSurvivesStopAndShowAndEndsFromItsButton() {
        val camera = startUsbCall()
        val statuses = statusesOf(camera)
        waitFor("in the room", 30_000) { string(R.string.status_ready_for_call) in statuses }
        val frames = framesOn(manager(camera).localVideoTrack!!)
        waitFor("frames") { frames.isNotEmpty() }

        // Pausing and stopping the activity closes the camera, shown by the camera-closed status.
        controller!!.pause().stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(string(R.string.status_camera_closed), text(R.id.connection_status))
        // The first pause lets frames already in flight land before clearing; the second checks
        // that none follow.
        settle(300)
        frames.clear()
        settle(300)
        assertTrue("no frames while stopped", frames.isEmpty())

        // Restart reopens the camera, and 500 ms later a second startCall is logged.
        controller!!.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(string(R.string.status_usb_camera_ready_starting_call), text(R.id.connection_status))
        idle(500)
        assertEquals(2, callsStarted())
        waitFor("frames again") { frames.isNotEmpty() }

        click(R.id.btn_end_call)
        assertCallEnded()
        waitFor("Janus confirms the room was left") { janusLeft() }
    }

    /** The start-call intent for a USB camera, to a new MainActivity or, when one runs, as a new intent. */
    private fun startUsbCall(): UsbCameraFragment {
        val intent = Intent(app, MainActivity::class.java).putExtra("action", "start_call").putExtra("use_usb_camera", true)
        // newIntent returns the controller, so also runs and the elvis branch is skipped; only
        // without a controller is a new activity built.
        controller?.newIntent(intent)?.also { openedAt = SystemClock.uptimeMillis() } ?: run {
            // setup() in steps: the camera opens as the screen resumes, and visible() moves the clock on.
            val c = Robolectric.buildActivity(MainActivity::class.java, intent).create().start().postCreate(null).resume()
            // Recorded between resume and visible, so the 500 ms delay counts from the camera
            // opening.
            openedAt = SystemClock.uptimeMillis()
            controller = c.visible()
        }
        // Replaced each time so screen and the view helpers read the activity that got the intent.
        activity = controller!!.get()
        // Runs the resulting fragment change first; the cast throws if the intent opened any other
        // screen.
        shadowOf(Looper.getMainLooper()).idle()
        return screen as UsbCameraFragment
    }

    private fun assertCallEnded() {
        assertTrue("back on the dashboard, got $screen", screen is UserDashboardFragment)
        // generateSequence stops at the first null, draining every stopped-service intent recorded
        // so far.
        val stopped = generateSequence { shadowOf(app as Application).nextStoppedService }.map { it.component?.className }.toList()
        assertTrue("call service stopped", CallForegroundService::class.java.name in stopped)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Read from the fragment's log, so the count accumulates across every call in one test.
     */
    private fun callsStarted() = ShadowLog.getLogsForTag("UsbCameraFragment").count { it.msg.startsWith("startCall() called") }

    /**
     * Matches a Janus reply holding "leaving": "ok" with any spacing around the colon.
     */
    private fun janusLeft() = ShadowLog.getLogsForTag("JanusClient").any { it.msg.startsWith("Received:") && Regex("\"leaving\"\\s*:\\s*\"ok\"").containsMatchIn(it.msg) }

    private fun manager(camera: UsbCameraFragment): UsbWebRtcManager {
        // webRtcHelper is private, so it is read by reflection; the !! fails if the helper has no
        // USB manager.
        val helper = UsbCameraFragment::class.java.getDeclaredField("webRtcHelper").apply { isAccessible = true }.get(camera) as WebRtcHelper
        return helper.usbWebRtcManager!!
    }

    /** The connection that sends the local tracks (the subscribers' ones send nothing). */
    private fun publisher(manager: WebRtcManager): PeerConnection {
        // single fails unless exactly one connection sends a video track.
        val all = WebRtcManager::class.java.getDeclaredField("peerConnections").apply { isAccessible = true }.get(manager) as ConcurrentHashMap<*, *>
        return all.values.map { it as PeerConnection }.single { pc -> pc.senders.any { it.track() is VideoTrack } }
    }

    /** Buffer type and size of every frame [track] passes to its sinks from now on. */
    private fun framesOn(track: VideoTrack): MutableList<Triple<Class<*>, Int, Int>> {
        // A copy-on-write list lets the sink add frames while the test reads or clears the list.
        val seen = CopyOnWriteArrayList<Triple<Class<*>, Int, Int>>()
        track.addSink(VideoSink { seen += Triple(it.buffer.javaClass, it.buffer.width, it.buffer.height) })
        return seen
    }

    private fun statusesOf(camera: UsbCameraFragment): List<String> {
        val seen = CopyOnWriteArrayList<String>()
        // afterTextChanged records each text as it is set, so quickly replaced statuses are still
        // seen.
        camera.requireView().findViewById<TextView>(R.id.connection_status).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { seen += s.toString() }
        })
        return seen
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun string(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * toByte wraps values above 127, so 128 becomes the byte -128 with the same bit pattern.
     */
    private fun bytes(vararg b: Int) = b.map { it.toByte() }.toByteArray()
}
