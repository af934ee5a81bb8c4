/*
 * Hands FCM data messages straight to a Robolectric-built VoipMessagingService and checks each
 * type. incoming_call puts CallManager in Ringing with the session and attempt ids, starts
 * IncomingCallActivity and posts a notification. call_cancelled for the same session returns
 * everything to Idle. ping makes the app send an acknowledgement that Backend records. onNewToken
 * saves the token for any role but uploads it only while a volunteer session is stored.
 */
package com.dravinex.camera

import com.dravinex.camera.call.CallManager
import com.dravinex.camera.call.CallState
import com.dravinex.camera.fcm.VoipMessagingService
import com.dravinex.camera.models.UserRole
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** Job 15: push messages handed to VoipMessagingService as the host delivers them. */
@RunWith(RobolectricTestRunner::class)
class PushTest : CallTest() {

    /**
     * Built lazily on first use, so it is created after the base class has set up the test.
     */
    private val service by lazy { Robolectric.buildService(VoipMessagingService::class.java).create().get() }

    /**
     * The builder's "x" only fills the required target; the whole payload travels as data pairs.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("x").apply { data.forEach { addData(it.first, it.second) } }.build())

    @Test
    fun incomingCallPushOpensScreenAndCancelPushResetsIt() {
        // Kotlin's mod keeps the remainder non-negative, so the id lies in 800000..899999. A hash
        // of -3, for example, gives 99997 and the id 899997.
        val callId = "${800_000 + UUID.randomUUID().hashCode().mod(100_000)}"
        push("type" to "incoming_call", "sessionId" to callId, "attemptId" to "7", "userId" to "5", "durationMinutes" to "15")
        val calls = CallManager.getInstance()
        assertEquals(CallState.Ringing, calls.callState.value)
        assertEquals(callId.toInt(), calls.currentSessionId)
        assertEquals(7, calls.attemptId.value)
        // The session id reaches IncomingCallActivity as the call_id extra, in the same string
        // form.
        assertEquals(callId, nextStarted(IncomingCallActivity::class.java).getStringExtra("call_id"))
        assertNotNull(notification(callId))

        // The cancel carries only the session id, which is enough to reset the call and remove the
        // notification posted for it.
        push("type" to "call_cancelled", "sessionId" to callId)
        assertEquals(CallState.Idle, calls.callState.value)
        assertNull(calls.currentCallId)
        assertNull(calls.currentSessionId)
        assertNull(notification(callId))
    }

    @Test
    fun pingAnswersAckOverTheSocket() {
        val login = volunteer("Pia")
        storeSession(login, UserRole.VOLUNTEER)
        val id = idOf(login)
        push("type" to "ping", "volunteerId" to "$id", "timestamp" to "1700000000000")

        // The acknowledgement goes out over the socket, so the test polls Backend's pingAcks for
        // an entry with this account id.
        waitFor("fcm:ping-ack on the stand-in") {
            val acks = Backend.state().getJSONArray("pingAcks")
            (0 until acks.length()).any { acks.getJSONObject(it).getInt("accountId") == id }
        }
    }

    @Test
    fun newTokenStoredAndUploadedForVolunteerOnly() {
        val volunteer = volunteer("Tom")
        storeSession(volunteer, UserRole.VOLUNTEER)
        service.onNewToken("token-volunteer")
        assertEquals("token-volunteer", prefs.getString("fcm_token", null))
        waitFor("uploaded") { Backend.account(email(volunteer))!!.optString("fcmToken") == "token-volunteer" }

        // Replacing the stored session with a non-volunteer account makes the same service skip
        // the upload. The token is still saved locally, and the account's fcmToken stays JSON
        // null.
        val user = Backend.register(Backend.newEmail("token-user"), "pw-1", "Ute")
        storeSession(user, UserRole.USER_NEEDING_HELP)
        service.onNewToken("token-user")
        assertEquals("token-user", prefs.getString("fcm_token", null))
        waitFor("upload skipped") { logged("VoipMessagingService", "User not a volunteer, FCM token upload skipped") }
        assertTrue(Backend.account(email(user))!!.isNull("fcmToken"))
    }
}
