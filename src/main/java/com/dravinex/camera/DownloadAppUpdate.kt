/*
 * Runs the APK downloader on the IO dispatcher with the APK URL, latest version, update manager
 * and an activity callback; a thrown failure is logged and shown in a short toast.
 */
package com.dravinex.camera

import android.util.Log
import android.widget.Toast
import app.update.ApkDownloader
import app.update.UpdateFeatures
import app.update.UpdateManager
import com.cameranewvision.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DownloadAppUpdate(
	private val updater: UpdateManager,
	private val activity: MainActivity,
	private val updateInfo: UpdateFeatures
) {
	suspend operator fun invoke() {
		try {
			withContext(Dispatchers.IO) {
				ApkDownloader(
					activity,
					updateInfo.apkUrl,
					updateInfo.latestVersion,
					updater,
					MainActivityCallback(activity, 3)
				).download()
			}
		} catch (t: Exception) {
			Log.e(activity.logTag, "Failed to download update: " + t.message, t)
			// The catch lies outside withContext, so the toast is raised on the caller's
			// dispatcher, not IO.
			Toast.makeText(
				activity,
				activity.getString(R.string.update_download_failed),
				Toast.LENGTH_SHORT
			).show()
		}
	}
}
