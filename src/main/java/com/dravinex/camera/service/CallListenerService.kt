/*
 * Holds a socket connection for the volunteer in a foreground service and reacts to it. onCreate
 * takes the shared CallManager, SocketManager and PreferencesManager and posts its own ongoing
 * notification. It then starts two coroutines on a main-thread scope: one runs collectCallState,
 * the other watches the socket's connected flow. Each start command asks the socket to connect if
 * needed. Each connected emission posts a ServiceRunnable to the main handler, and
 * setupCallListener asks the socket to register the volunteer. onDestroy cancels the scope, which
 * ends both collectors.
 */
package com.dravinex.camera.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import app.call.CallResultMapper
import call.CallServiceAction
import call.ServiceRunnable
import call.collectCallState
import com.cameranewvision.R
import com.dravinex.camera.MainActivity
import com.dravinex.camera.call.CallManager
import com.dravinex.camera.socket.SocketManager
import ice.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Keeps the volunteer reachable in the background: holds the socket, registers the volunteer once
 * connected (again after each reconnect), sends the saved availability and opens the incoming-call
 * screen for every call:incoming. Runs in the foreground with its own notification.
 */
class CallListenerService : Service() {

    /**
     * lateinit and assigned in onCreate; reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var callManager: CallManager
    lateinit var socketManager: SocketManager
    lateinit var prefsManager: PreferencesManager
    /**
     * Picks the mode passed to ServiceRunnable on each connect: 0 while false, 1 once true.
     */
    @JvmField var listenerRegistered = false

    /**
     * SupervisorJob keeps a failing coroutine from cancelling its sibling, and Dispatchers.Main
     * runs both on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service created")
        callManager = CallManager.getInstance()
        socketManager = SocketManager.getInstance()
        prefsManager = PreferencesManager.getInstance(this)

        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.call_listener_channel))
                .build()
        )
        // Comes after the channel is created, so the notification has a channel on API 26 and
        // later. It also satisfies the startForeground duty that start creates by using
        // startForegroundService.
        startForeground(NOTIFICATION_ID, buildNotification())

        // Busy while in a call, available again after it (call/CallStateCollector.kt).
        scope.launch { collectCallState(this@CallListenerService) }
        // Register as soon as the socket is up; every later connect is a reconnect and registers again.
        scope.launch {
            // This collect never finishes on its own, so the coroutine lives until scope.cancel. A
            // false (disconnected) emission posts nothing. The flag is read at each emission: a
            // connect while it is false posts mode 0, and a connect after it turns true posts mode
            // 1.
            socketManager.isConnectedFlow.collect { connected ->
                if (connected) mainHandler.post(ServiceRunnable(this@CallListenerService, if (listenerRegistered) 1 else 0))
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Service started")
        // Runs on every start command, including the null-intent restart that START_STICKY can
        // bring.
        socketManager.connectIfNeeded(this)
        // With START_STICKY, a service killed with its process is recreated and gets
        // onStartCommand again with a null intent, which this method never reads.
        return START_STICKY
    }

    fun setupCallListener() {
        Log.d(TAG, "Registering service as volunteer")
        // Success is handed to a CallServiceAction built with 0 and this service. An error is
        // passed to CallResultMapper(1).
        socketManager.registerVolunteer(onSuccess = CallServiceAction(0, this), onError = { CallResultMapper(1).invoke(it) })
    }

    private fun buildNotification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.sym_call_incoming)
        .setContentTitle(getString(R.string.call_listener_notification_title))
        .setContentText(getString(R.string.call_listener_notification_text))
        .setOngoing(true)
        .setContentIntent(
            PendingIntent.getActivity(
                this, 0, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
        .build()

    override fun onDestroy() {
        Log.d(TAG, "Service destroyed")
        // Cancelling the scope stops the call-state and connection collectors started in onCreate,
        // so neither outlives the service.
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "CallListenerService"
        private const val CHANNEL_ID = "call_listener"
        private const val NOTIFICATION_ID = 4101

        @JvmStatic
        fun start(context: Context) {
            Log.d(TAG, "Starting CallListenerService")
            // startForegroundService obliges the service to call startForeground shortly after it
            // starts, and onCreate does so.
            ContextCompat.startForegroundService(context, Intent(context, CallListenerService::class.java))
        }
    }
}
