package com.dravinex.camera

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

fun UserDashboardFragment.observeSocketConnected() {
    viewLifecycleOwner.lifecycleScope.launch {
        socketManager.isConnectedFlow.collect { _ ->
            if (!isAdded) return@collect
            // isAdded is checked again inside the post because the fragment may detach between
            // posting and running.
            binding.post {
                if (!isAdded) return@post
                // The status text and the call buttons (enabled state and alpha) follow the
                // socket; both read its live state.
                updateConnectionStatus()
                updateButtonStates()
            }
        }
    }
}
