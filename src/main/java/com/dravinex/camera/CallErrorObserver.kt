package com.dravinex.camera

import android.util.Log
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Each error is shown once as a toast, then cleared in CallManager, so the same error is not shown
 * again when the view is recreated.
 */
fun UserDashboardFragment.observeCallError() {
    viewLifecycleOwner.lifecycleScope.launch {
        callManager.error.collect { error ->
            Log.e("UserDashboardFragment", "Call error: $error")
            // A null error means there is none, and nothing is shown.
            if (error != null) {
                Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show()
                callManager.clearError()
            }
        }
    }
}
