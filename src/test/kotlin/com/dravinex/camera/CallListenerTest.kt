/*
 * Runs CallListenerService for a signed-in, available volunteer through
 * CallTest.volunteerListening and checks it against the test backend's event log. The checks cover
 * the foreground notification, the register and availability events on the socket, and a log line
 * for the HTTP availability call. A second account then requests a call, and the incoming-call
 * intent must carry the session id, the caller's id and the 15 minutes asked for. The same call,
 * redelivered as a push within 5 s, must be logged as a duplicate and start no activity.
 */
package com.dravinex.camera

import android.app.Application
import android.app.Notification
import com.dravinex.camera.fcm.VoipMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 12: CallListenerService keeps the volunteer reachable and opens the incoming-call screen once a call. */
@RunWith(RobolectricTestRunner::class)
class CallListenerTest : CallTest() {

    @Test
    fun serviceRegistersSendsAvailabilityAndOpensIncomingCallOnce() {
        val login = volunteerListening()
        val id = idOf(login)

        // The service runs in the foreground, so the shadow keeps the notification it was started
        // with.
        val notification = shadowOf(listener).lastForegroundNotification
        assertEquals("Available for calls", notification.extras.getString(Notification.EXTRA_TITLE))
        // waitFor polls because the socket and HTTP work finishes on other threads.
        waitFor("registered, availability over the socket and over HTTP") {
            events(id, "in", "volunteer:register").isNotEmpty() && events(id, "in", "volunteer:available").any { it.optBoolean("available") } &&
                logged("CallListenerService", "HTTP API availability set to true")
        }

        val caller = peer(Backend.register(Backend.newEmail("caller"), "pw-1", "Uma"))
        val screen = ring(caller)
        // single() also asserts that the backend rang this volunteer exactly once.
        val ring = events(id, "out", "call:incoming").single()
        // The intent carries call_id as a string, while the backend's sessionId is an int.
        assertEquals("${ring.getInt("sessionId")}", screen.getStringExtra("call_id"))
        assertEquals(caller.id, screen.getIntExtra("user_id", 0))
        assertEquals(15, screen.getIntExtra("duration_minutes", 0))

        // the same call again within 5 s (here as its push) opens no second screen
        Robolectric.buildService(VoipMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("x").addData("type", "incoming_call").addData("sessionId", "${ring.getInt("sessionId")}")
                .addData("attemptId", "${ring.getInt("attemptId")}").addData("userId", "${caller.id}").addData("durationMinutes", "15").build()
        )
        // Gives the push handling time to run before the log and started activities are read.
        settle(300)
        assertTrue(logged("IncomingCallHandler", "DUPLICATE DETECTED"))
        // ring already took the first started activity through nextStarted, so a second screen
        // would show up here.
        assertNull(shadowOf(app as Application).nextStartedActivity)
    }
}
