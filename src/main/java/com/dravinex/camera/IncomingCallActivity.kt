/*
 * Runs the ringing screen of an incoming call from intent extras. handleCallIntent reads call_id,
 * user_id and duration_minutes on every create or new intent. It then either jumps straight to the
 * camera (accepted, with a call id) or shows the duration and starts ringing. startRinging plays
 * the default ringtone, loops a vibration and arms a timeout that rejects the call through
 * CallManager. stopRingtone, stopVibration and cancelTimeout each undo one of those parts, and
 * onDestroy runs all three.
 */
package com.dravinex.camera

import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.cameranewvision.R
import com.dravinex.camera.call.CallManager
import com.dravinex.camera.call.CallState
import kotlinx.coroutines.launch

/**
 * Incoming-call screen for volunteers: rings and vibrates until Accept, Reject, the 30 s timeout or
 * the caller's cancel. Opened by IncomingCallHandler, and with accepted=true once the call was
 * already answered from the notification.
 */
class IncomingCallActivity : AppCompatActivity() {

    /**
     * Set by handleCallIntent from the newest intent. callId also keys the notification that
     * onDestroy cancels.
     */
    @JvmField var callId: String? = null
    @JvmField var userId: Int = 0
    @JvmField var durationMinutes: Int = 0
    @JvmField val callManager: CallManager = CallManager.getInstance()
    /**
     * True while the ringtone and vibration from startRinging are active. A repeated intent checks
     * it so that no second ringtone starts.
     */
    @JvmField var isRinging = false

    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    /**
     * The handler posts to the main looper, so the timeout runs on the UI thread. removeCallbacks
     * with this same runnable instance cancels it.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper())
    private val timeoutRunnable = Runnable { onRingTimeout() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)
        // One listener class serves both buttons, told apart by its second argument: 0 on the
        // accept button, 1 on the reject button.
        findViewById<Button>(R.id.accept_button).setOnClickListener(IncomingCallClickListener(this, 0))
        findViewById<Button>(R.id.reject_button).setOnClickListener(IncomingCallClickListener(this, 1))

        // The caller's cancel (Idle) closes the screen.
        lifecycleScope.launch { closeWhenCallEnds() }

        handleCallIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest call's intent rather than the one that first
        // created the activity.
        setIntent(intent)
        handleCallIntent(intent)
    }

    private fun handleCallIntent(intent: Intent) {
        callId = intent.getStringExtra("call_id")
        userId = intent.getIntExtra("user_id", 0)
        // A missing duration defaults to 5 minutes. A missing user id reads as 0, and a missing
        // call id as null.
        durationMinutes = intent.getIntExtra("duration_minutes", 5)
        Log.d(TAG, "Incoming call: callId=$callId, userId=$userId, duration=$durationMinutes")

        val id = callId
        // Already answered from the notification: straight to the camera.
        if (intent.getBooleanExtra("accepted", false) && id != null) {
            navigateToCamera(id)
            return
        }

        findViewById<TextView>(R.id.caller_text).text = getString(R.string.incoming_call_duration, durationMinutes)
        startRinging()
    }

    private fun startRinging() {
        // An intent that arrives while already ringing does not restart sound or vibration. It
        // only clears the pending timeout, so the postDelayed below gives a fresh 30 s. For
        // example, an intent 20 s in moves the rejection to 50 s after the first ring.
        if (isRinging) {
            cancelTimeout()
        } else {
            isRinging = true
            // getRingtone can return null, for example when no default ringtone resolves. The
            // field then stays null and only the vibration runs.
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            ringtone?.play()
            vibrator = getSystemService(Vibrator::class.java)
            // The pattern means 0 ms delay, 1000 ms on, 1000 ms off. Repeat index 0 loops the
            // whole pattern until cancel is called.
            val pattern = longArrayOf(0, 1000, 1000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(pattern, 0)
            }
        }
        timeoutHandler.postDelayed(timeoutRunnable, RING_TIMEOUT_MS)
    }

    /**
     * Fires only if RING_TIMEOUT_MS passes without cancelTimeout. It silences the phone, rejects
     * the call through CallManager and closes the screen.
     */
    private fun onRingTimeout() {
        Log.d(TAG, "Incoming call not answered in time, rejecting")
        isRinging = false
        stopRingtone()
        stopVibration()
        callManager.rejectCall()
        finish()
    }

    fun stopRingtone() {
        // Clearing the reference after stopping makes later calls harmless, since the timeout,
        // stopRingingAndClose and onDestroy can all reach this method.
        ringtone?.stop()
        ringtone = null
    }

    fun stopVibration() {
        vibrator?.cancel()
        vibrator = null
    }

    fun cancelTimeout() {
        timeoutHandler.removeCallbacks(timeoutRunnable)
    }

    /** The caller cancelled (Ended or Idle from closeWhenCallEnds): stop ringing and close. */
    fun stopRingingAndClose(state: CallState) {
        Log.d(TAG, "Call state $state - closing incoming call screen")
        isRinging = false
        stopRingtone()
        stopVibration()
        cancelTimeout()
        finish()
    }

    /** Opens the camera screen for the answered call through MainActivity's start-call intent. */
    fun navigateToCamera(callId: String) {
        Log.d(TAG, "Opening camera for call $callId")
        // With CLEAR_TOP and SINGLE_TOP, a running MainActivity receives these extras in
        // onNewIntent instead of a second copy being started. use_usb_camera false selects the
        // phone camera.
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("action", "start_call")
            putExtra("call_id", callId)
            putExtra("use_usb_camera", false)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        stopRingtone()
        stopVibration()
        cancelTimeout()
        // The incoming-call notification is done with once the screen closes.
        if (isFinishing) callId?.let { NotificationManagerCompat.from(this).cancel(it.hashCode() % 1000 + 2000) }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "IncomingCallActivity"
        internal const val RING_TIMEOUT_MS = 30_000L
    }
}
