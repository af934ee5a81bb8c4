/*
 * Uploads the FCM token only when the stored auth token is non-empty and the "is_volunteer"
 * preference is true, and otherwise logs why it skipped. Any exception from reading preferences or
 * from the upload is caught and logged, so the caller never sees a failure.
 */
package app.call

import android.util.Log
import com.dravinex.camera.fcm.VoipMessagingService
import ice.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadFcmToken(service: VoipMessagingService, token: String) {
    try {
        val tokenStore = PreferencesManager.getInstance(service.applicationContext)
        val authToken = tokenStore.getAuthToken()
        // A missing key reads as false, so a user whose volunteer flag was never stored is treated
        // as a non-volunteer.
        val isVolunteer = tokenStore.prefs.getBoolean("is_volunteer", false)

        if (!authToken.isNullOrEmpty() && isVolunteer) {
            withContext(Dispatchers.IO, FcmTokenUploadCoroutine(service.applicationContext, token, null) as suspend CoroutineScope.() -> Boolean)
            Log.d("VoipMessagingService", "FCM token uploaded to server")
        } else if (!authToken.isNullOrEmpty()) {
            Log.d("VoipMessagingService", "User not a volunteer, FCM token upload skipped")
        } else {
            Log.d("VoipMessagingService", "User not logged in, token will be uploaded on next login if volunteer")
        }
    } catch (e: Exception) {
        Log.e("VoipMessagingService", "Failed to upload FCM token: ${e.message}", e)
    }
}
