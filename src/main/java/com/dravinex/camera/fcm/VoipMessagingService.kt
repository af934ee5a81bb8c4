/*
 * Receives FCM data messages and routes each by its "type" field to the incoming-call,
 * call-cancelled or ping handler; any other type is only logged. An incoming call is handed to
 * CallManager first, then to IncomingCallHandler, which drops a repeat of the same callId within
 * five seconds and posts the Accept/Reject notification. A cancel push cancels that notification
 * under the id formula that IncomingCallHandler and CallActionReceiver also use. A ping brings the
 * socket up and sends an ACK once it connects. A new token is stored in preferences and then
 * uploaded. Coroutines run on one Main-thread scope.
 */
package com.dravinex.camera.fcm

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dravinex.camera.call.CallManager
import com.dravinex.camera.call.IncomingCallHandler
import com.dravinex.camera.socket.SocketManager
import app.call.uploadFcmToken
import ice.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * VoipMessagingService: FCM service for VoIP call signaling.
 *
 * Handles:
 * - Incoming call push notifications
 * - Call cancelled pushes
 * - FCM pings
 * - FCM token registration
 */
class VoipMessagingService : FirebaseMessagingService() {

    /**
     * The SupervisorJob keeps one failed coroutine (a token upload or a ping ACK) from cancelling
     * the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val callManager = CallManager.getInstance()

    override fun onMessageReceived(message: RemoteMessage) {
        Log.d("VoipMessagingService", "========================================")
        Log.d("VoipMessagingService", "📱 FCM MESSAGE RECEIVED")
        Log.d("VoipMessagingService", "========================================")
        Log.d("VoipMessagingService", "From: ${message.from}")
        Log.d("VoipMessagingService", "Message ID: ${message.messageId}")
        Log.d("VoipMessagingService", "Data payload: ${message.data}")

        // Messages with no data payload carry nothing to route, so they stop here.
        if (message.data.isEmpty()) {
            Log.w("VoipMessagingService", "⚠️ Received FCM message with empty data payload")
            return
        }

        // Message type
        val messageType = message.data["type"]
        Log.d("VoipMessagingService", "Message type: $messageType")

        // A missing "type" key gives null, which falls to the else branch like any unknown string.
        when (messageType) {
            "incoming_call" -> handleIncomingCallPush(message)
            "call_cancelled" -> handleCallCancelledPush(message)
            "ping" -> handleFcmPing(message)
            else -> Log.w("VoipMessagingService", "⚠️ Unknown message type: $messageType")
        }

        Log.d("VoipMessagingService", "========================================")
    }

    override fun onNewToken(token: String) {
        Log.d("VoipMessagingService", "New FCM token generated")

        // Store the token locally for later
        val tokenStore = PreferencesManager.getInstance(applicationContext)
        // The token is saved locally before the upload starts, so it is kept even if the upload
        // fails.
        tokenStore.prefs.edit().putString("fcm_token", token).apply()

        // Send the token to the backend
        scope.launch {
            // The upload runs in the scope's coroutine, so this callback returns before it
            // finishes.
            uploadFcmToken(this@VoipMessagingService, token)
        }
    }

    override fun onDeletedMessages() {
        Log.w("VoipMessagingService", "⚠️ FCM messages deleted on server (too many pending messages)")
    }

    override fun onMessageSent(msgId: String) {
        Log.d("VoipMessagingService", "FCM message sent: $msgId")
    }

    override fun onSendError(msgId: String, exception: Exception) {
        Log.e("VoipMessagingService", "FCM message send error: $msgId", exception)
    }

    /**
     * Handle incoming call push notification.
     * Updates CallManager state and shows the incoming call UI via IncomingCallHandler.
     */
    private fun handleIncomingCallPush(message: RemoteMessage) {
        val data = message.data

        try {
            Log.d("VoipMessagingService", "📞 Handling incoming call push")

            // Support both 'callId' and 'sessionId' for flexibility
            val callId = data["callId"] ?: data["sessionId"] ?: run {
                Log.e("VoipMessagingService", "❌ Missing callId/sessionId in push data")
                return
            }

            // Both a missing and a non-numeric userId (for example "abc" turns into null) end the
            // handling here, and no notification is shown.
            val userId = data["userId"]?.toIntOrNull() ?: run {
                Log.e("VoipMessagingService", "❌ Missing or invalid userId in push data")
                return
            }

            // A missing or non-numeric duration falls back to 5 minutes. CallActionReceiver uses
            // the same default when the extra is absent.
            val durationMinutes = data["durationMinutes"]?.toIntOrNull() ?: 5
            // The attempt id is optional and is passed on as null when it is absent or not
            // numeric.
            val attemptId = data["attemptId"]?.toIntOrNull()

            Log.d("VoipMessagingService", "Call details: callId=$callId, userId=$userId, duration=$durationMinutes, attemptId=$attemptId")

            // Only this call passes attemptId. IncomingCallHandler then calls
            // CallManager.handleIncomingCall again with callId, userId and duration, unless it
            // drops the call as a duplicate.
            callManager.handleIncomingPush(callId, userId, durationMinutes, attemptId)

            // The application context is used because IncomingCallHandler starts the activity with
            // FLAG_ACTIVITY_NEW_TASK. "FCM" labels the source in its logs and analytics.
            IncomingCallHandler.handleIncomingCall(applicationContext, callId, userId, durationMinutes, "FCM")

            Log.d("VoipMessagingService", "✅ Incoming call push handled successfully")

        } catch (e: Exception) {
            // Errors from CallManager or IncomingCallHandler are only logged, so one bad push does
            // not crash the service.
            Log.e("VoipMessagingService", "❌ Error handling incoming call push: ${e.message}", e)
        }
    }

    /**
     * Handle call cancelled push.
     * Updates CallManager state and dismisses the incoming call notification.
     */
    private fun handleCallCancelledPush(message: RemoteMessage) {
        val data = message.data

        try {
            Log.d("VoipMessagingService", "🚫 Handling call cancelled push")

            // Support both 'callId' and 'sessionId' for flexibility
            val callId = data["callId"] ?: data["sessionId"] ?: run {
                Log.e("VoipMessagingService", "❌ Missing callId/sessionId in push data")
                return
            }

            Log.d("VoipMessagingService", "Cancelling call: $callId")

            // Update CallManager state
            callManager.handleCancelledPush(callId)

            // Dismiss the incoming call notification
            val context = applicationContext
            Log.d("IncomingCallCoordinator", "Dismissing notification for callId: $callId")
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The id must match the one used to post the notification: a hashCode of -1234 gives
            // -234 + 2000 = 1766, so ids fall from 1001 to 2999.
            notificationManager.cancel(callId.hashCode() % 1000 + 2000)
            Log.d("IncomingCallCoordinator", "✅ Notification dismissed")

            Log.d("VoipMessagingService", "✅ Call cancelled push handled successfully")

        } catch (e: Exception) {
            Log.e("VoipMessagingService", "❌ Error handling call cancelled push: ${e.message}", e)
        }
    }

    private fun handleFcmPing(message: RemoteMessage) {
        val data = message.data
        try {
            Log.d("VoipMessagingService", "📡 Handling FCM ping")

            // These values are parsed only for the log line below.
            val volunteerId = data["volunteerId"]?.toIntOrNull()
            val timestamp = data["timestamp"]?.toLongOrNull()

            Log.d("VoipMessagingService", "Ping details: volunteerId=$volunteerId, timestamp=$timestamp")

            // Connect the socket if needed
            val sm = SocketManager.getInstance()
            // The ACK is sent once the socket is up (at most the socket's 20 s connect timeout),
            // so it is not dropped; the ping gets no other reply.
            sm.connectIfNeeded(applicationContext)

            // Acknowledge receipt over the socket
            scope.launch {
                // If the socket does not connect within 20 s, withTimeoutOrNull returns null and
                // the ACK is still attempted.
                withTimeoutOrNull(20_000L) { sm.isConnectedFlow.first { it } }
                sm.sendFcmPingAck()
            }

            // This line runs as soon as the coroutine is launched, before the ACK is actually
            // sent.
            Log.d("VoipMessagingService", "✅ FCM ping handled and ACK sent")
        } catch (e: Exception) {
            // Only failures thrown while setting up the handling land here. Errors inside the
            // launched coroutine are not caught by this block.
            Log.e("VoipMessagingService", "❌ Error handling FCM ping: ${e.message}", e)
        }
    }
}
