/*
 * Runs a call as a foreground service of camera and microphone type, shown by an ongoing
 * low-importance notification that names the call type and offers an End call action. start
 * launches the service with the call type, and each start rebuilds the notification and enters the
 * foreground again. Tapping the action sends a start command carrying ACTION_END_CALL back to this
 * service. The service then only broadcasts CALL_ENDED inside the app; stopping is left to whoever
 * calls stop.
 */
package com.dravinex.camera

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cameranewvision.R

/**
 * Keeps a call alive in the background (camera and microphone) with an ongoing notification. The
 * notification's "End call" action comes back to this service, which broadcasts CALL_ENDED locally;
 * the call screen then ends the call and stops the service.
 */
class CallForegroundService : Service() {

    private val TAG = "CallForegroundService"

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The end action is checked first, so a tap returns before any notification code runs: it
        // only broadcasts, and the existing notification stays as it is.
        if (intent?.action == ACTION_END_CALL) {
            Log.d(TAG, "End call tapped in notification, broadcasting CALL_ENDED")
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.dravinex.camera.CALL_ENDED"))
            return START_NOT_STICKY
        }
        // A null intent or a missing extra gives an empty content text instead of null.
        val callType = intent?.getStringExtra(EXTRA_CALL_TYPE).orEmpty()
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. Below that, the channel id given to the
        // builder is ignored. Creating the channel on each start with the same id still leaves one
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.call_notification_channel), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every start reuses one PendingIntent for
        // the end action. FLAG_IMMUTABLE stops the notification from changing the intent it fires.
        val endIntent = PendingIntent.getService(
            this, 0, Intent(this, CallForegroundService::class.java).setAction(ACTION_END_CALL),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle(getString(R.string.call_notification_title))
            .setContentText(callType)
            .setOngoing(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.call_notification_end_call), endIntent)
            .build()
        // Using the same NOTIFICATION_ID on every start replaces the earlier notification instead
        // of adding a second one. ServiceCompat applies the camera-and-microphone type only on
        // platform levels that accept foreground service types.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        )
        Log.d(TAG, "Foreground service started for $callType")
        // With START_NOT_STICKY, a service killed with its process is not recreated; it stays down
        // until start is called again.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "call_foreground"
        private const val NOTIFICATION_ID = 4201
        private const val EXTRA_CALL_TYPE = "call_type"
        private const val ACTION_END_CALL = "com.dravinex.camera.action.END_CALL"

        @JvmStatic
        fun start(context: Context, callType: String) {
            // startForegroundService obliges the service to call startForeground shortly after it
            // starts, and onStartCommand does so on the non-end path.
            ContextCompat.startForegroundService(
                context,
                Intent(context, CallForegroundService::class.java).putExtra(EXTRA_CALL_TYPE, callType)
            )
        }

        @JvmStatic
        fun stop(context: Context) {
            // Stopping the service also removes its foreground notification.
            context.stopService(Intent(context, CallForegroundService::class.java))
        }
    }
}
