package com.dravinex.camera

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import observer.CallStateCollector

private suspend fun mainRepeatOnLifecycleCoroutine(activity: MainActivity) {
    // There is a single collector, so it collects directly without a nested launch.
    activity.repeatOnLifecycle(Lifecycle.State.DESTROYED) {
        // Collect call state
        activity.callManager.callState.collect(CallStateCollector(activity))
    }
}
