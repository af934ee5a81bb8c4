/*
 * Marks the volunteer unavailable on the server and over the socket after a permission is revoked;
 * any failure is only logged.
 */
package com.dravinex.camera

import android.util.Log
import com.dravinex.camera.models.AvailabilityUpdate
import network.ApiClient

suspend fun VolunteerDashboardFragment.revokePermissionAvailability() {
    try {
        // Only a thrown exception skips the socket update; the response status is not examined.
        ApiClient.apiService.updateAvailability(prefsManager.getAuthHeader(), AvailabilityUpdate(false))
        socketManager.updateAvailability(false)
    } catch (e: Exception) {
        Log.e("VolunteerDashboard", "Error updating availability after permission revoked", e)
    }
}
