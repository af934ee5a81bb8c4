/*
 * Logs each value emitted by callManager.error until the fragment's view lifecycle ends and
 * cancels the collection.
 */
package com.dravinex.camera

import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

fun UserDashboardFragment.observeCallError() {
    viewLifecycleOwner.lifecycleScope.launch {
        callManager.error.collect { error ->
            Log.e("UserDashboardFragment", "Call error: $error")
        }
    }
}
