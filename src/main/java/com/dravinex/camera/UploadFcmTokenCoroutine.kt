/*
 * Uploads the FCM token on the IO dispatcher with the application context, logging success only
 * when the upload returns true; any exception is logged and not rethrown.
 */
package com.dravinex.camera

import android.util.Log
import app.call.FcmTokenUploadCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun uploadFcmTokenCoroutine(fragment: LoginFragment, token: String) {
    try {
        val context = fragment.requireContext().applicationContext
        if (withContext(Dispatchers.IO, FcmTokenUploadCoroutine(context, token, null) as suspend CoroutineScope.() -> Boolean))
            Log.d("LoginFragment", "FCM token uploaded after login")
    } catch (e: Exception) {
        Log.e("LoginFragment", "Failed to upload FCM token: ${e.message}", e)
    }
}
