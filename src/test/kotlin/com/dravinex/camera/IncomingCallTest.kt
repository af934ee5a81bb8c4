/*
 * Drives a listening volunteer's incoming call against the test backend. It covers the ringing
 * screen with ringtone and vibration, the 30-second timeout, the Reject and Accept buttons, the
 * caller's cancel and end, and the notification's actions sent while the socket is down. CallTest
 * helpers create the listening volunteer and a caller peer. events(id, "in" or "out", name) reads
 * what the backend received from or sent to the volunteer, and each check matches those events by
 * session id.
 */
package com.dravinex.camera

import android.app.Application
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.cameranewvision.R
import com.dravinex.camera.call.CallManager
import com.dravinex.camera.call.CallState
import com.dravinex.camera.socket.SocketManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** Jobs 13 and 14, and the volunteer's side of 21: a call rings a listening volunteer. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallTest : CallTest() {

    /**
     * Registers a fresh caller account and connects it as a socket peer.
     */
    private fun caller() = peer(Backend.register(Backend.newEmail("caller"), "pw-1", "Uma"))
    /**
     * setup() takes IncomingCallActivity through create, start and resume with the ringing intent.
     */
    private fun open(intent: android.content.Intent) = Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup().get()
    /**
     * True once the backend has received call:reject for that session from the volunteer.
     */
    private fun rejected(volunteerId: Int, sessionId: Int) = events(volunteerId, "in", "call:reject").any { it.getInt("sessionId") == sessionId }

    @Test
    fun ringsVibratesTimesOutAndRejectCloses() {
        val id = idOf(volunteerListening())
        val caller = caller()
        val players = mutableListOf<ShadowMediaPlayer>()
        // the device has a ringtone and its ringer volume up
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        // Collects each player the ringing screen creates, so the test can check it started and
        // later stopped.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        var incoming = open(ring(caller))
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertTrue(vibrator.isVibrating)
        assertEquals("Call of 15 minutes", incoming.findViewById<TextView>(R.id.caller_text).text.toString())

        // Advancing the main looper by 30 s runs the ringing timeout. The screen finishes, stops
        // vibration and the ringtone, and sends a reject for the newest session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue("timed out", incoming.isFinishing)
        assertFalse(vibrator.isVibrating)
        assertTrue(players.single().state != ShadowMediaPlayer.State.STARTED)
        waitFor("timeout rejected on the stand-in") { rejected(id, events(id, "out", "call:incoming").last().getInt("sessionId")) }

        incoming = open(ring(caller))
        // The newest call:incoming event carries the session of this second ring.
        val second = events(id, "out", "call:incoming").last().getInt("sessionId")
        incoming.findViewById<Button>(R.id.reject_button).performClick()
        assertTrue(incoming.isFinishing)
        // With the only volunteer declining, the caller receives call:no-volunteers for the same
        // session.
        waitFor("rejected on the stand-in") { rejected(id, second) && caller.got("call:no-volunteers")?.optInt("sessionId") == second }
        // The CallManager singleton's state must return to Cancelled after the reject.
        waitFor("call state reset") { CallManager.getInstance().callState.value == CallState.Cancelled }
    }

    /** Job 13's Accept and job 21's remote end, for the volunteer. */
    @Test
    fun acceptAnswersOpensCameraAndUserEndBringsVolunteerBack() {
        grantCallPermissions()
        volunteerListening()
        start()
        var cameraScreens = 0
        // Counts PhoneCameraFragment creations so that a second camera screen opened by Accept
        // would fail the test.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentCreated(fm: FragmentManager, f: Fragment, state: Bundle?) { if (f is PhoneCameraFragment) cameraScreens++ }
        }, false)
        val caller = caller()
        val incoming = open(ring(caller))
        incoming.findViewById<Button>(R.id.accept_button).performClick()
        waitFor("answer reached the caller") { caller.got("call:answered") != null }
        assertTrue(incoming.isFinishing)

        // Accept starts MainActivity with action start_call. Robolectric does not deliver that
        // intent by itself, so the test passes it in as a new intent.
        val toCamera = nextStarted(MainActivity::class.java)
        assertEquals("start_call", toCamera.getStringExtra("action"))
        controller.newIntent(toCamera)
        waitFor("camera screen") { screen is PhoneCameraFragment }
        // After a short settle, exactly one camera screen and exactly one start of
        // CallForegroundService are allowed.
        settle(500)
        assertEquals("one camera screen", 1, cameraScreens)
        // Drains the queue of started services; each entry can be read only once.
        val started = generateSequence { shadowOf(app as Application).nextStartedService }.toList()
        assertEquals("foreground service started once", 1, started.count { it.component?.className == CallForegroundService::class.java.name })
        val sessionId = caller.got("call:answered")!!.getInt("sessionId")
        assertEquals("answered", session(sessionId).getString("state"))

        // The caller ending the call must return the volunteer to the dashboard.
        caller.emit("call:end", JSONObject().put("sessionId", sessionId))
        waitFor("back on the dashboard") { screen is VolunteerDashboardFragment }
    }

    /** Job 13's cancel and job 21's cancel while ringing. */
    @Test
    fun callerCancelClosesRingingScreenAndBringsVolunteerBack() {
        val id = idOf(volunteerListening())
        start()
        // The call rings while the volunteer is on the profile screen, so the cancel must lead
        // back to the dashboard, not to the profile.
        click(R.id.profile_button)
        assertTrue(screen is ProfileFragment)
        val caller = caller()
        val incoming = open(ring(caller))

        caller.emit("call:cancel-request", JSONObject().put("sessionId", events(id, "out", "call:incoming").last().getInt("sessionId")))
        waitFor("ringing screen closed and dashboard back") { incoming.isFinishing && screen is VolunteerDashboardFragment }
    }

    /** Job 14: the notification's actions, sent while the socket had dropped. */
    @Test
    fun notificationRejectAndAcceptReachReceiverWhileSocketConnects() {
        val id = idOf(volunteerListening())
        val caller = caller()

        // The call_id extra is also the session id, which is why it is compared after toInt().
        var callId = ring(caller).getStringExtra("call_id")!!
        var posted = notification(callId)!!
        // Actions are ordered Accept then Reject, so index 1 is Reject and index 0 is Accept.
        assertEquals(listOf("Accept", "Reject"), posted.actions.map { it.title.toString() })
        // The socket is dropped before the action is sent, so the action has to survive the
        // reconnect.
        SocketManager.getInstance().disconnect()
        posted.actions[1].actionIntent.send()
        // Idling the main looper delivers the pending intent, and the notification is cancelled.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notification(callId))
        // the service registers again on the new connection
        waitFor("reject not lost") { rejected(id, callId.toInt()) && events(id, "in", "volunteer:register").size >= 2 }

        callId = ring(caller).getStringExtra("call_id")!!
        posted = notification(callId)!!
        SocketManager.getInstance().disconnect()
        // Accept is sent the same way after another disconnect, and the answer must reach the
        // caller once the socket is back.
        posted.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notification(callId))
        waitFor("answer not lost") { caller.got("call:answered")?.optInt("sessionId") == callId.toInt() }
        waitFor("accepted screen") { shadowOf(app as android.app.Application).peekNextStartedActivity() != null }
        assertTrue(nextStarted(IncomingCallActivity::class.java).getBooleanExtra("accepted", false))
    }
}
