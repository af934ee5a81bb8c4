/*
 * Fetches the volunteer's status, copies its authorization flag into the fragment and refreshes
 * that UI, then pushes the local switch value if server availability differs.
 */
package com.dravinex.camera

import android.util.Log
import network.ApiClient

private suspend fun syncAvailabilityCoroutine(fragment: VolunteerDashboardFragment) {
    try {
        val token = fragment.prefsManager.getAuthHeader()
        val statusResponse = ApiClient.apiService.getVolunteerStatus(token)
        if (statusResponse.isSuccessful && statusResponse.body() != null) {
            val status = statusResponse.body()!!
            val serverStatus = status.is_available
            // With no switch present, local is taken as false, so an available server status gets
            // turned off.
            val localStatus = fragment.availabilitySwitch?.isChecked ?: false

            Log.d("VolunteerDashboard", "Server availability: $serverStatus, Local: $localStatus")
            Log.d("VolunteerDashboard", "Server authorization: ${status.is_authorized}")

            // Update authorization status
            fragment.isAuthorized = status.is_authorized
            fragment.updateAuthorizationUI()

            // The local switch wins: server true with switch false sends false.
            if (serverStatus != localStatus) {
                Log.d("VolunteerDashboard", "Syncing local state ($localStatus) to server")
                fragment.updateAvailability(localStatus)
            }
        }
    } catch (e: Exception) {
        Log.e("VolunteerDashboard", "Error syncing availability with server", e)
    }
}
