package com.dravinex.camera

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

fun UserDashboardFragment.observeSocketConnected() {
    viewLifecycleOwner.lifecycleScope.launch {
        socketManager.isConnectedFlow().collect { connected ->
            if (!isAdded) return@collect
            // isAdded is checked again inside the post because the fragment may detach between
            // posting and running.
            binding.root.post {
                if (!isAdded) return@post
                // Only alpha changes here, so the button still looks tappable and its enabled
                // state is untouched.
                if (connected) {
                    binding.btnCall.alpha = 1.0f
                } else {
                    binding.btnCall.alpha = 0.5f
                }
            }
        }
    }
}
