/*
 * Fetches update info on the IO dispatcher and shows the update dialog when a result arrives; any
 * exception is logged instead of propagated.
 */
package com.dravinex.camera

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CheckForAppUpdate(private val activity: MainActivity) {
	suspend operator fun invoke() {
		val TAG = activity.logTag
		try {
			val updateInfo = withContext(Dispatchers.IO) {
				FetchUpdateInfo(activity)()
			}

			// A null result, as when the activity has no update manager, shows no dialog.
			if (updateInfo != null) {
				MainActivity.showUpdateDialog(activity, updateInfo)
			}
		} catch (t: Exception) {
			Log.e(TAG, "Failed to check for app update: " + t.message, t)
		}
	}
}
