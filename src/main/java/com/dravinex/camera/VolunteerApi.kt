package com.dravinex.camera

import android.util.Log
import com.dravinex.camera.models.AvailabilityUpdate
import ice.PreferencesManager
import network.ApiClient

/**
 * The volunteer's REST calls, made with the stored session token. HTTP results are mapped to what
 * the dashboard handles: 2xx succeeds, 401 means the session expired, 403 that the account is not
 * an authorized volunteer, and anything else (other codes, no answer) is a network or server
 * failure.
 */
object VolunteerApi {
    private const val TAG = "VolunteerApi"

    /**
     * The token comes from the shared PreferencesManager, which the volunteer dashboard creates.
     * Without a token the server refuses the request with 401.
     */
    private fun authHeader(): String = PreferencesManager.instance?.getAuthHeader().orEmpty()

    suspend fun getAvailabilityStatus(): VolunteerStatusResult {
        return try {
            val response = ApiClient.apiService.getVolunteerStatus(authHeader())
            val body = response.body()
            when {
                response.isSuccessful && body != null -> VolunteerStatusResult.Success(body)
                response.code() == 401 -> VolunteerStatusResult.SessionExpired
                response.code() == 403 -> VolunteerStatusResult.AuthError
                else -> {
                    Log.e(TAG, "Volunteer status request failed: ${response.code()}")
                    VolunteerStatusResult.NetworkError
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching volunteer status", e)
            VolunteerStatusResult.NetworkError
        }
    }

    suspend fun updateAvailabilityStatus(isAvailable: Boolean): AvailabilityUpdateResult {
        return try {
            val response = ApiClient.apiService.updateAvailability(authHeader(), AvailabilityUpdate(isAvailable))
            when {
                response.isSuccessful -> AvailabilityUpdateResult.Success
                response.code() == 401 -> AvailabilityUpdateResult.Unauthorized
                response.code() == 403 -> AvailabilityUpdateResult.NotAuthorized
                else -> {
                    Log.e(TAG, "Availability update failed: ${response.code()}")
                    AvailabilityUpdateResult.ServerError
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating availability", e)
            AvailabilityUpdateResult.ServerError
        }
    }
}
