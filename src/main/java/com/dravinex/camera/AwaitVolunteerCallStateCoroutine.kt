package com.dravinex.camera

import android.util.Log
import com.dravinex.camera.call.CallState

suspend fun VolunteerDashboardFragment.awaitVolunteerCallState() {
    // Logs each state; suspends until the flow completes or is cancelled. Loading means the
    // volunteer's answer went through, so the call-accepted listener is told.
    callManager.callState.collect { callState ->
        Log.d("VolunteerDashboard", "Call state changed: $callState")
        if (callState is CallState.Loading) onCallAccepted?.invoke(callManager.currentCallId)
    }
}
