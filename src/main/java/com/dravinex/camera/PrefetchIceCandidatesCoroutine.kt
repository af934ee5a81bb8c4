package com.dravinex.camera

import android.util.Log
import ice.IceServerManager
import ice.PreferencesManager
import ice.fetchAndCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any failure in fetching or pre-gathering is logged and swallowed here, so callers never see an
 * exception.
 */
suspend fun UserDashboardFragment.prefetchIceCandidates() {
    try {
        Log.d("UserDashboardFragment", "Prefetching ICE servers...")

        // Step 1: Fetch and cache ICE servers
        val context = requireContext()
        val tokenStore = PreferencesManager.getInstance(context)

        // Check if we already have valid cached data
        if (!tokenStore.isCacheValid()) {
            Log.d("IceServerManager", "Prefetching ICE servers...")
            // Fetched on the IO dispatcher to keep it off the caller's thread; skipped while the
            // stored ICE data is still valid.
            withContext(Dispatchers.IO) {
                fetchAndCache(context)
            }
        } else {
            Log.d("IceServerManager", "ICE servers cache is still valid, skipping prefetch")
        }

        // Step 2: Pre-gather ICE candidates
        Log.d("UserDashboardFragment", "Pre-gathering ICE candidates...")
        // Runs whether or not a fetch happened above.
        IceServerManager.preGatherCandidates(requireContext())
    } catch (e: Exception) {
        Log.e("UserDashboardFragment", "Error prefetching ICE servers or candidates", e)
    }
}
