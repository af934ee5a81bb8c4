package ice

import android.content.Context
import android.content.SharedPreferences
import com.dravinex.camera.models.UserRole

/**
 * The app's stored state: session tokens, user, role, volunteer settings and the ICE server cache,
 * all in the SharedPreferences file "new_vision_prefs".
 */
class PreferencesManager(context: Context) {

    val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The raw access token, or null when logged out. */
    fun getAuthToken(): String? = prefs.getString("auth_token", null)

    /** The Authorization header value for the backend. */
    fun getAuthHeader(): String = "Bearer " + (getAuthToken() ?: "")

    fun isLoggedIn(): Boolean = !getAuthToken().isNullOrEmpty()

    /** The stored role, or null when none was chosen. */
    fun getRole(): UserRole? =
        prefs.getString("user_role", null)?.let { name -> UserRole.values().firstOrNull { it.name == name } }

    fun isVolunteerAvailable(): Boolean = prefs.getBoolean("volunteer_availability", false)

    fun isVolunteerBidirectionalEnabled(): Boolean = prefs.getBoolean("bidirectional_video", false)

    /** A volunteer is set up once signed in with a stored role. */
    fun isSetupComplete(): Boolean = isLoggedIn() && getRole() != null

    fun clearTokens() {
        prefs.edit().remove("auth_token").remove("refresh_token").apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    fun cacheIceServers(json: String, janusEnabled: Boolean) {
        prefs.edit()
            .putString("ice_servers_json", json)
            .putLong("ice_servers_timestamp", System.currentTimeMillis())
            .putBoolean("janus_enabled", janusEnabled)
            .apply()
    }

    fun getCachedIceServers(): String? = prefs.getString("ice_servers_json", null)

    fun hasCachedIceServers(): Boolean = isCacheValid() && getCachedIceServers() != null

    /** True while the cached ICE servers are younger than six hours. */
    fun isCacheValid(): Boolean {
        val cachedAt = prefs.getLong("ice_servers_timestamp", 0L)
        return cachedAt > 0L && System.currentTimeMillis() - cachedAt < ICE_CACHE_TTL_MS
    }

    companion object {
        const val PREFS_NAME = "new_vision_prefs"
        private const val ICE_CACHE_TTL_MS = 6 * 60 * 60 * 1000L

        @Volatile
        var instance: PreferencesManager? = null

        @JvmStatic
        fun getInstance(context: Context): PreferencesManager =
            instance ?: synchronized(this) {
                instance ?: PreferencesManager(context).also { instance = it }
            }
    }
}
