/*
 * Reports the volunteer's availability to the backend through ApiClient, using the service's
 * stored auth header. Non-2xx responses and exceptions are only logged, so the caller is never
 * told whether the update took effect.
 */
package call

import com.dravinex.camera.service.CallListenerService
import network.ApiClient

suspend fun CallListenerService.setAvailability(available: Boolean) {
    try {
        val response = ApiClient.apiService.updateAvailability(
            prefsManager.getAuthHeader(),
            com.dravinex.camera.models.AvailabilityUpdate(available)
        )
        if (response.isSuccessful) {
            android.util.Log.d("CallListenerService", "✅ HTTP API availability set to $available")
        } else {
            android.util.Log.e("CallListenerService", "❌ Failed to update HTTP API availability: ${response.code()}")
        }
    } catch (e: Exception) {
        android.util.Log.e("CallListenerService", "❌ Error updating HTTP API availability: ${e.message}")
    }
}
