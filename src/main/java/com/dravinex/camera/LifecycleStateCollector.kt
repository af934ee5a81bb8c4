/*
 * Shows a short call-failed toast whenever the call state becomes an error. Collection runs only
 * while the view is at least STARTED, and collectLatest drops handling of a state once a newer one
 * arrives.
 */
package com.dravinex.camera

import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.cameranewvision.R
import com.dravinex.camera.call.CallState
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

fun UserDashboardFragment.collectLifecycleState() {
    viewLifecycleOwner.lifecycleScope.launch {
        viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            callManager.callState.collectLatest { state ->
                if (state is CallState.Error) {
                    // requireContext throws once the fragment is detached, so the toast is skipped
                    // then.
                    if (isAdded) {
                        Toast.makeText(requireContext(), R.string.call_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
