/*
 * While the fragment's view is at least STARTED, two child coroutines collect call state (mode 0)
 * and session ID (mode 1) in parallel; stopping cancels both.
 */
package com.dravinex.camera

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

suspend fun repeatOnLifecycleCoroutine(fragment: WaitingForConnectionFragment) {
    fragment.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        launch {
            // Collect call state
            fragment.callManager.callState.collect(WaitingForConnectionListener(fragment, 0))
        }

        launch {
            // Collect session ID
            fragment.callManager.sessionId.collect(WaitingForConnectionListener(fragment, 1))
        }
    }
}
