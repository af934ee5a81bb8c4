/*
 * Forwards call states to a new UpdateManager each time the activity reaches STARTED, cancelling
 * collection when it stops.
 */
package com.dravinex.camera

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.update.UpdateManager

suspend fun mainRepeatOnLifecycleCoroutine(activity: MainActivity) {
    activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
        // Collect call state
        activity.callManager.callState.collect(UpdateManager(activity))
    }
}
