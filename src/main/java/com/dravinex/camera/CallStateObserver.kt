package com.dravinex.camera

import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dravinex.camera.CallState
import kotlinx.coroutines.launch

/**
 * CALL_ACCEPTED only reveals the request card. ENDED and RIDER_DISCONNECTED tear down all
 * active-call state.
 */
fun UserDashboardFragment.observeCallState() {
    viewLifecycleOwner.lifecycleScope.launch {
        callManager.callState.collect { state ->
            Log.d("UserDashboardFragment", "Call state changed: $state")
            when (state) {
                CallState.CALL_ACCEPTED -> binding.root.post {
                    binding.activeRequestCard.visibility = View.VISIBLE
                }
                CallState.ENDED, CallState.RIDER_DISCONNECTED -> {
                    Log.d("UserDashboardFragment", "Call ended/disconnected, clearing active call UI")
                    // Fields are reset immediately, outside the post, so code running before the
                    // posted UI update already sees the call as cleared.
                    activeEmergencyId = ""
                    activeRiderDetails = null
                    socketManager.clearEmergencyLocation()
                    stopStatusPolling()
                    // View changes go through the root view's message queue and run on the main
                    // thread after this handler returns.
                    binding.root.post {
                        binding.activeRequestCard.visibility = View.GONE
                        binding.btnCall.visibility = View.VISIBLE
                        removeRiderMarkerFromMap()
                        pendingOfferSdp = null
                        binding.statusBanner.visibility = View.GONE
                    }
                    // The notification needs a context, so it is skipped once the fragment is
                    // detached.
                    if (isAdded) {
                        CallNotificationHelper.showCallEnded(requireContext(), "Call ended")
                    }
                }
                else -> {}
            }
        }
    }
}
