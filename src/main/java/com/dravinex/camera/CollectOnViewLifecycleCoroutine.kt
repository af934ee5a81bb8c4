/*
 * Runs the call-state logger and the socket observer side by side while the view is STARTED;
 * repeatOnLifecycle cancels them below STARTED and relaunches them on return.
 */
package com.dravinex.camera

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

suspend fun VolunteerDashboardFragment.collectOnViewLifecycle() = viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
    launch { logVolunteerCallState() }
    launch { observeSocketConnection() }
}
