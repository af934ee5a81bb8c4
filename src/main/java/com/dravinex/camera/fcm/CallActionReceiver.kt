package com.dravinex.camera.fcm

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.dravinex.camera.call.CallManager
import com.dravinex.camera.socket.SocketManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives intent callbacks for the incoming call notification actions.
 * Handles accept/reject call actions.
 */
class CallActionReceiver : BroadcastReceiver() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val callManager = CallManager.getInstance()
    private val socketManager = SocketManager.getInstance()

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
                
                scope.launch {
                    // The socket connect is attempted before the call manager is told, inside the
                    // same coroutine.
                    socketManager.connectIfNeeded(context)
                    callManager.acceptCall(callId, userId, durationMinutes)
                }
            }

            "com.dravinex.camera.ACTION_REJECT_CALL" -> {
                Log.d("CallActionReceiver", "Rejecting call: $callId")
                
                // Dismiss the incoming call notification
                Log.d("IncomingCallCoordinator", "Dismissing notification for callId: $callId")
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(callId.hashCode() % 1000 + 2000)
                Log.d("IncomingCallCoordinator", "✅ Notification dismissed")
                
                scope.launch {
                    socketManager.connectIfNeeded(context)
                    // rejectCall takes no callId; here the id only selects which notification to
                    // cancel.
                    callManager.rejectCall()
                }
            }

            else -> {
                Log.w("CallActionReceiver", "Unknown action: ${intent.action}")
            }
        }
    }
}
