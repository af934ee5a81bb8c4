package ice

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.google.gson.Gson
import com.dravinex.camera.models.IceServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.IceCandidate
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * ICE Server Manager - Handles fetching and caching of ICE servers
 *
 * Features:
 * - Returns cached ICE servers when available, otherwise fetches fresh ones
 * - Pre-gathers ICE candidates and caches them (5 min TTL, invalidated on network change)
 */
object IceServerManager : SdpObserver {
    private const val TAG = "IceServerManager"

    // Pre-gathered ICE candidate cache
    private var cachedCandidates: List<IceCandidate>? = null
    private var cachedAt: Long = 0
    private var cachedNetwork: String? = null
    private const val CANDIDATE_CACHE_TTL_MS = 300_000L
    internal var preGathering = false
    private var preGatherJob: Job? = null

    /**
     * Get or initialize PreferencesManager singleton
     */
    fun getStore(context: Context): PreferencesManager =
        PreferencesManager.instance ?: synchronized(this) {
            // Checked again inside the lock so that two threads racing past the first check still
            // create only one instance; the application context is stored so no Activity is held
            // by the singleton.
            PreferencesManager.instance ?: PreferencesManager(context.applicationContext).also {
                PreferencesManager.instance = it
            }
        }

    /**
     * Fetch ICE servers and get them ready for WebRTC
     *
     * Strategy:
     * - If cache valid → return cached servers (instant)
     * - If cache invalid/missing → fetch, then read from cache
     *
     * Returns: Pair<ICE server configs, Janus enabled flag>
     */
    suspend fun fetchIceServers(context: Context): Pair<List<IceServerConfig>, Boolean>? {
        val store = getStore(context)

        // ==================== CHECK CACHE ====================
        if (store.hasCachedIceServers()) {
            val cached = store.getCachedIceServers()
            // Defaults to true when the flag was never stored.
            val janusEnabled = store.prefs.getBoolean("janus_enabled", true)

            if (cached != null) {
                try {
                    val configs =
                        Gson().fromJson(cached, Array<IceServerConfig>::class.java).toList()
                    Log.d(TAG, "Using cached ICE servers (${configs.size} servers, Janus: $janusEnabled)")
                    return Pair(configs, janusEnabled)
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing cached ICE servers", e)
                }
            }
        }

        // ==================== CACHE INVALID - FETCH FRESH ====================
        Log.d(TAG, "Cache invalid or missing, fetching fresh ICE servers...")

        // Yields null when the fetch reports failure, the cache is still empty afterwards or the
        // fresh JSON cannot be parsed.
        return withContext(Dispatchers.IO) {
            fetchAndCache(context)
        }.let { success ->
            if (success) {
                // After successful fetch, read from cache
                val cached = store.getCachedIceServers()
                val janusEnabled = store.prefs.getBoolean("janus_enabled", true)

                if (cached != null) {
                    try {
                        val configs =
                            Gson().fromJson(cached, Array<IceServerConfig>::class.java).toList()
                        Pair(configs, janusEnabled)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error parsing fetched ICE servers", e)
                        null
                    }
                } else {
                    null
                }
            } else {
                null
            }
        }
    }

    // ==================== ICE CANDIDATE PRE-GATHERING ====================

    /**
     * Store gathered ICE candidates together with the time and network they were gathered on
     */
    fun cacheCandidates(context: Context, candidates: List<IceCandidate>) {
        cachedCandidates = candidates
        cachedAt = System.currentTimeMillis()
        // Recorded so a later pre-gather can detect that the device switched networks since these
        // candidates were gathered.
        cachedNetwork = getNetworkType(context)
        Log.d(TAG, "✅ Cached ${candidates.size} ICE candidates (network: $cachedNetwork)")
    }

    /**
     * Get current network type for cache invalidation
     */
    fun getNetworkType(context: Context): String {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The returned string is only compared for equality, so "none", "other" and "unknown"
            // are treated as network identities like the others.
            val network = cm.activeNetwork ?: return "none"
            val capabilities = cm.getNetworkCapabilities(network) ?: return "none"

            when {
                // Order matters: a network with both Wi-Fi and cellular transports reports "wifi",
                // because the first match wins.
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting network type", e)
            "unknown"
        }
    }

    /**
     * Invalidate ICE candidate cache
     * Called when network changes or TTL expires
     */
    private fun invalidateCache() {
        cachedCandidates = null
        cachedAt = 0
        cachedNetwork = null
        Log.d(TAG, "ICE candidate cache invalidated")
    }

    /**
     * Start gathering ICE candidates in the background, unless a valid candidate
     * cache exists, a gathering is already running or no ICE servers are cached.
     */
    fun preGatherCandidates(context: Context) {
        // RULE 1: Don't re-pregather if cache is valid
        val hasCached = cachedCandidates != null
        val now = System.currentTimeMillis()
        // Only meaningful when candidates are cached; with the TTL of 300_000 ms, candidates from
        // 200 s ago (200_000 ms) are reused, while 301 s (301_000 ms) invalidates them.
        val cacheAge = now - cachedAt
        val currentNetwork = getNetworkType(context)

        if (hasCached) {
            // Check if cache is expired
            if (cacheAge > CANDIDATE_CACHE_TTL_MS) {
                // The comparison is strict, so an age of exactly 300_000 ms is still valid.
                Log.d(TAG, "ICE candidates expired (age: ${cacheAge}ms > ${CANDIDATE_CACHE_TTL_MS}ms)")
                invalidateCache()
            } else if (currentNetwork != cachedNetwork) {
                Log.d(TAG, "Network changed: $cachedNetwork → $currentNetwork, invalidating cache")
                invalidateCache()
            } else {
                Log.d(TAG, "✅ Using cached ICE candidates (${cachedCandidates!!.size} candidates, age: ${cacheAge}ms, network: $currentNetwork)")
                Log.d(TAG, "ICE candidates already cached and valid, skipping pre-gather")
                return  // Cache is valid, reuse it
            }
        } else {
            Log.d(TAG, "No cached ICE candidates")
        }

        // RULE 2: Don't start new pre-gather if one is already running
        if (preGathering) {
            Log.d(TAG, "ICE pre-gathering already in progress, skipping")
            return
        }

        // Check if ICE servers are cached
        val store = getStore(context)
        // Pre-gathering never fetches servers itself; fetchIceServers must have filled the cache
        // first.
        if (!store.hasCachedIceServers()) {
            Log.d(TAG, "ICE servers not cached, cannot pre-gather candidates")
            return
        }

        Log.d(TAG, "Starting ICE candidate pre-gathering...")
        // Cancelled before the reference is replaced, so an earlier job is not left running
        // untracked.
        preGatherJob?.cancel()

        val preloader: suspend CoroutineScope.() -> Unit = { gatherIceCandidates(context) }
        // Set before launching so a second call sees the flag and returns early.
        preGathering = true

        // The job is kept so a later pre-gather can cancel it; it runs on the main thread.
        preGatherJob = CoroutineScope(Dispatchers.Main).launch(
            block = preloader
        )
    }

    // SdpObserver implementation
    override fun onCreateSuccess(sdp: SessionDescription) {
        // Not used for pre-gathering
    }

    override fun onSetSuccess() {
        Log.d(TAG, "Local description set, ICE gathering started")
    }

    override fun onCreateFailure(error: String) {
        // Not used for pre-gathering
    }

    override fun onSetFailure(error: String) {
        Log.e(TAG, "Failed to set local description: $error")
    }
}
