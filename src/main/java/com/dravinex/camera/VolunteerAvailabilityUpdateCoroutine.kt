/*
 * Changes the volunteer's availability on the server first, then over the socket, then records an
 * analytics event. A rejected response or any exception shows a red status message instead.
 */
package com.dravinex.camera

import android.util.Log
import com.cameranewvision.R
import com.dravinex.camera.models.AvailabilityUpdate
import network.ApiClient

suspend fun VolunteerDashboardFragment.updateVolunteerAvailability(isAvailable: Boolean) {
    try {
        // Update on server
        val response = ApiClient.apiService.updateAvailability(
            prefsManager.getAuthHeader(),
            AvailabilityUpdate(isAvailable)
        )

        // Returning here leaves the socket and analytics untouched, so they change only after the
        // server accepts.
        if (!response.isSuccessful) {
            updateStatusText("Failed to update availability", android.R.color.holo_red_dark)
            return
        }

        // Update via socket
        socketManager.updateAvailability(isAvailable)

        requireContext().logAnalyticsEvent("volunteer_availability_changed", mapOf(
            "is_available" to isAvailable
        ))

    } catch (e: Exception) {
        Log.e("VolunteerDashboard", "Error updating availability", e)
        updateStatusText(getString(R.string.error_network), android.R.color.holo_red_dark)
    }
}
