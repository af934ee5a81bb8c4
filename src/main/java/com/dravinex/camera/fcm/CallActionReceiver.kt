package com.dravinex.camera.fcm

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.call.CallResultMapper
import app.call.IncomingCallLauncher
import com.dravinex.camera.call.CallManager
import com.dravinex.camera.socket.SocketManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Receives intent callbacks for the incoming call notification actions.
 * Handles accept/reject call actions.
 */
class CallActionReceiver : BroadcastReceiver() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    @JvmField val callManager = CallManager.getInstance()
    @JvmField val socketManager = SocketManager.getInstance()

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("CallActionReceiver", "Received action: ${intent.action}")

        // Without a callId nothing is done, and no notification is cancelled.
        val callId = intent.getStringExtra("callId") ?: run {
            Log.e("CallActionReceiver", "No callId in intent")
            return
        }

        when (intent.action) {
            "com.dravinex.camera.ACTION_ACCEPT_CALL" -> {
                Log.d("CallActionReceiver", "Accepting call: $callId")
                // Missing extras fall back to -1 for userId and 5 minutes for duration, the same
                // duration default the push handler uses.
                val userId = intent.getIntExtra("userId", -1)
                val durationMinutes = intent.getIntExtra("durationMinutes", 5)
                
                // Dismiss the incoming call notification
                Log.d("IncomingCallCoordinator", "Dismissing notification for callId: $callId")
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Kotlin's % keeps the sign of hashCode, so ids fall in 1001 to 2999. The cancel
                // takes effect only if the notification was posted under this same id.
                notificationManager.cancel(callId.hashCode() % 1000 + 2000)
                Log.d("IncomingCallCoordinator", "✅ Notification dismissed")
                
                // Kept alive until the coroutine is done, so the process is not dropped before it
                val pending = goAsync()
                scope.launch {
                    // The socket connect is attempted before the call manager is told, inside the
                    // same coroutine. The connect is asynchronous, so the answer waits for it (at
                    // most the socket's 20 s connect timeout); otherwise it would be dropped.
                    socketManager.connectIfNeeded(context)
                    withTimeoutOrNull(20_000L) { socketManager.isConnectedFlow.first { it } }
                    // On success the call screen opens with accepted=true; a failure is logged.
                    callManager.answerCall(IncomingCallLauncher(context, callId, userId, durationMinutes)) {
                        CallResultMapper(0).invoke(it)
                    }
                    pending.finish()
                }
            }

            "com.dravinex.camera.ACTION_REJECT_CALL" -> {
                Log.d("CallActionReceiver", "Rejecting call: $callId")
                
                // Dismiss the incoming call notification
                Log.d("IncomingCallCoordinator", "Dismissing notification for callId: $callId")
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(callId.hashCode() % 1000 + 2000)
                Log.d("IncomingCallCoordinator", "✅ Notification dismissed")
                
                val pending = goAsync()
                scope.launch {
                    socketManager.connectIfNeeded(context)
                    withTimeoutOrNull(20_000L) { socketManager.isConnectedFlow.first { it } }
                    // rejectCall takes no callId; here the id only selects which notification to
                    // cancel.
                    callManager.rejectCall()
                    pending.finish()
                }
            }

            else -> {
                Log.w("CallActionReceiver", "Unknown action: ${intent.action}")
            }
        }
    }
}
