package com.dravinex.camera

import android.util.Log
import app.call.FcmTokenUploadCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UploadFcmToken(private val activity: MainActivity, private val token: String) {
	suspend operator fun invoke() {
		val TAG = activity.logTag

		try {
			// Logged only when the server took the token; the uploader logs a refusal itself.
			if (withContext(Dispatchers.IO, FcmTokenUploadCoroutine(activity, token, null) as suspend CoroutineScope.() -> Boolean))
				Log.d(TAG, "FCM token uploaded to server on app start")
		} catch (t: Exception) {
			Log.e(TAG, "Failed to upload FCM token on app start: " + t.message, t)
		}
	}
}
