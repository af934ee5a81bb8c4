package com.dravinex.camera.call

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.cameranewvision.R
import com.dravinex.camera.IncomingCallActivity
import com.dravinex.camera.fcm.CallActionReceiver
import com.dravinex.camera.logAnalyticsEvent
import java.util.concurrent.ConcurrentHashMap

/**
 * Centralized handler for incoming call events from multiple sources.
 *
 * Prevents duplicates by tracking active call IDs and performing deduplication.
 */
object IncomingCallHandler {
    private const val TAG = "IncomingCallHandler"
    private const val CHANNEL_ID = "incoming_calls"

    // Track active calls to prevent duplicates
    private val activeCallIds = ConcurrentHashMap<String, Long>() // callId -> timestamp
    /**
     * A repeat of the same callId inside this window is dropped; after it, the call is shown
     * again. E.g. first seen at t=0: a repeat at 4,999 ms is ignored, one at 5,000 ms opens the UI
     * again.
     */
    private const val DEDUP_WINDOW_MS = 5000L // 5 seconds deduplication window

    /**
     * Handle incoming call from any source with deduplication.
     *
     * @param context Application context
     * @param callId Unique call session ID
     * @param userId User ID for the call
     * @param durationMinutes Duration in minutes
     * @param source Source of the call event (for logging)
     */
    @Synchronized // the socket and a push may deliver one call at once: one check-and-store at a time
    fun handleIncomingCall(
        context: Context,
        callId: String,
        userId: Int,
        durationMinutes: Int,
        source: String = "unknown"
    ) {
        Log.d(TAG, "========================================")
        Log.d(TAG, "📞 INCOMING CALL RECEIVED")
        Log.d(TAG, "Source: $source")
        Log.d(TAG, "CallId: $callId")
        Log.d(TAG, "UserId: $userId")
        Log.d(TAG, "Duration: $durationMinutes min")

        val now = System.currentTimeMillis()
        val lastSeen = activeCallIds[callId]

        // Check for duplicates within deduplication window
        if (lastSeen != null && (now - lastSeen) < DEDUP_WINDOW_MS) {
            // A duplicate does not refresh the stored timestamp, so the window always counts from
            // the last accepted event.
            Log.w(TAG, "⚠️ DUPLICATE DETECTED - Call $callId already handled ${now - lastSeen}ms ago")
            Log.w(TAG, "Ignoring duplicate from $source")

            // Log duplicate attempt
            context.logAnalyticsEvent("call_incoming_duplicate", mapOf(
                "call_id" to callId,
                "source" to source
            ))
            Log.d(TAG, "========================================")
            return
        }

        // Track this call ID with current timestamp
        activeCallIds[callId] = now
        // The stamp is stored before the UI launch, so a failed launch still blocks the same
        // callId for the whole window.
        Log.d(TAG, "✅ NEW CALL - Showing UI from $source")

        // Log incoming call event
        context.logAnalyticsEvent("call_incoming_received", mapOf(
            "call_id" to callId,
            "user_id" to userId,
            "duration_minutes" to durationMinutes,
            "source" to source
        ))

        // Update CallManager state
        CallManager.getInstance().handleIncomingCall(callId, userId, durationMinutes)

        // Show IncomingCallActivity
        val intent = Intent(context, IncomingCallActivity::class.java).apply {
            putExtra("call_id", callId)
            putExtra("user_id", userId)
            putExtra("duration_minutes", durationMinutes)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // The notification (Accept / Reject) stays as the way back to the call, and opens the screen
        // full-screen where the launch below is not allowed.
        showIncomingCallNotification(context, callId, userId, durationMinutes, intent)

        // A launch failure is only logged; the CallManager update above has already happened.
        try {
            context.startActivity(intent)
            Log.d(TAG, "✅ IncomingCallActivity launched")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to launch IncomingCallActivity: ${e.message}", e)
        }

        Log.d(TAG, "========================================")

        // Cleanup old entries periodically
        cleanupOldEntries()
    }

    /**
     * Posts the incoming-call notification under the id that CallActionReceiver and the cancel push
     * dismiss: callId.hashCode() % 1000 + 2000.
     */
    private fun showIncomingCallNotification(context: Context, callId: String, userId: Int, durationMinutes: Int, screenIntent: Intent) {
        val notificationId = callId.hashCode() % 1000 + 2000
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(context.getString(R.string.incoming_call_channel))
                .build()
        )
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        fun actionIntent(action: String) = PendingIntent.getBroadcast(
            context, notificationId,
            Intent(context, CallActionReceiver::class.java).setAction(action)
                .putExtra("callId", callId)
                .putExtra("userId", userId)
                .putExtra("durationMinutes", durationMinutes),
            flags
        )
        val screen = PendingIntent.getActivity(context, notificationId, screenIntent, flags)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(context.getString(R.string.incoming_call_title))
            .setContentText(context.getString(R.string.incoming_call_duration, durationMinutes))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(screen)
            .setFullScreenIntent(screen, true)
            // Gone with the incoming-call screen's ring timeout.
            .setTimeoutAfter(IncomingCallActivity.RING_TIMEOUT_MS)
            .addAction(android.R.drawable.ic_menu_call, context.getString(R.string.incoming_call_accept),
                actionIntent("com.dravinex.camera.ACTION_ACCEPT_CALL"))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.incoming_call_reject),
                actionIntent("com.dravinex.camera.ACTION_REJECT_CALL"))
            .build()
        manager.notify(notificationId, notification)
        Log.d("IncomingCallCoordinator", "✅ Notification posted for callId: $callId")
    }

    /**
     * Cleanup call IDs older than 30 seconds to prevent memory leaks.
     */
    private fun cleanupOldEntries() {
        // Runs only after a new call is accepted, never on duplicates. Entries aged 5 to 30 s no
        // longer block anything but stay until this pass removes them.
        val now = System.currentTimeMillis()
        val iter = activeCallIds.entries.iterator()
        while (iter.hasNext()) {
            val entry = iter.next()
            if (now - entry.value > 30000) { // 30 seconds
                iter.remove()
                Log.d(TAG, "Cleaned up old call entry: ${entry.key}")
            }
        }
    }

    /**
     * Manually dismiss a call by removing it from the tracked call IDs.
     */
    fun dismissCall(callId: String) {
        Log.d(TAG, "Dismissing call: $callId")
        // Removing the entry lets the same callId show the UI again at once, without waiting out
        // the window.
        activeCallIds.remove(callId)
    }
}
