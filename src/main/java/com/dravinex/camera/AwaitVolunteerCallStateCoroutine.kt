/*
 * Logs every call state the call manager emits, for the volunteer dashboard's debug output.
 */
package com.dravinex.camera

import android.util.Log

suspend fun VolunteerDashboardFragment.logVolunteerCallState() {
    callManager.callState.collect { callState ->
        Log.d("VolunteerDashboard", "Call state changed: $callState")
    }
}
