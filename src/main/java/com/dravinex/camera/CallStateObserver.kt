package com.dravinex.camera

import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.dravinex.camera.call.CallState
import kotlinx.coroutines.launch

/**
 * Logs each call state. Success (the call ended) is logged as the end of the active call.
 */
fun UserDashboardFragment.observeCallState() {
    viewLifecycleOwner.lifecycleScope.launch {
        callManager.callState.collect { state ->
            Log.d("UserDashboardFragment", "Call state changed: $state")
            when (state) {
                CallState.Success -> {
                    Log.d("UserDashboardFragment", "Call ended/disconnected, clearing active call UI")
                    // The active-request flag is reset immediately, so code running after this
                    // handler already sees the call as cleared.
                    hasUserRequestedCall = false
                }
                else -> {}
            }
        }
    }
}
