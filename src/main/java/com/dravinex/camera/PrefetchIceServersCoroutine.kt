/*
 * Warms up ICE setup for the volunteer dashboard in two guarded stages: it refreshes cached server
 * data only when the cache is no longer valid, then pre-gathers candidates from whatever the cache
 * now holds.
 */
package com.dravinex.camera

import android.util.Log
import ice.IceServerManager
import ice.PreferencesManager
import ice.fetchAndCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun prefetchIceServersCoroutine(fragment: VolunteerDashboardFragment) {
    try {
        Log.d("VolunteerDashboard", "Prefetching ICE servers...")
        // Check if cache is valid first
        val ctx = fragment.requireContext()
        val prefs = PreferencesManager.getInstance(ctx)
        if (!prefs.isCacheValid()) {
            Log.d("IceServerManager", "Prefetching ICE servers...")
            withContext(Dispatchers.IO) {
                fetchAndCache(ctx)
            }
        } else {
            Log.d("IceServerManager", "ICE servers cache is still valid, skipping prefetch")
        }
    } catch (e: Exception) {
        Log.e("VolunteerDashboard", "Error prefetching ICE servers or candidates", e)
        // A failure in the first stage skips candidate gathering entirely, while the second stage
        // has its own catch so its failure is only logged.
        return
    }

    // Pre-gather candidates
    try {
        Log.d("VolunteerDashboard", "Pre-gathering ICE candidates...")
        // The context is read again because requireContext throws if the fragment has detached
        // during the fetch.
        val ctx = fragment.requireContext()
        IceServerManager.preGatherCandidates(ctx)
    } catch (e: Exception) {
        Log.e("VolunteerDashboard", "Error prefetching ICE servers or candidates", e)
    }
}
