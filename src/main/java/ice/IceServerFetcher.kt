/*
 * Fetches ICE servers from the backend with the stored bearer token and caches them as JSON,
 * together with the janusEnabled flag, in PreferencesManager. Returns true only when a successful
 * response with a body was cached. A missing token, a non-2xx or empty response, or any exception
 * returns false after logging.
 */
package ice

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import network.ApiClient

suspend fun fetchAndCache(context: Context): Boolean {
    return try {
        val tokenStore = PreferencesManager.getInstance(context)
        val authToken = tokenStore.getAuthToken()

        // Both null and empty tokens skip the request.
        if (authToken.isNullOrEmpty()) {
            Log.w("IceServerManager", "No auth token available, cannot fetch ICE servers")
            return false
        }

        Log.d("IceServerManager", "Fetching ICE servers from backend...")
        val response = ApiClient.apiService.getIceServers("Bearer $authToken")

        if (response.isSuccessful && response.body() != null) {
            val iceResponse = response.body()!!
            val gson = Gson()
            // Only the iceServers list is serialized. janusEnabled is passed as a separate value.
            val iceServersJson = gson.toJson(iceResponse.data.iceServers)

            tokenStore.cacheIceServers(
                iceServersJson,
                iceResponse.data.janusEnabled
            )

            Log.d("IceServerManager", "ICE servers cached successfully. Janus enabled: ${iceResponse.data.janusEnabled}")
            Log.d("IceServerManager", "Cached ${iceResponse.data.iceServers.size} ICE servers")
            true
        } else {
            Log.e("IceServerManager", "Failed to fetch ICE servers: ${response.code()}")
            false
        }
    } catch (e: Exception) {
        Log.e("IceServerManager", "Error fetching ICE servers", e)
        false
    }
}
