package com.dravinex.camera

import app.update.UpdateChecker
import app.update.UpdateFeatures
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FetchUpdateInfo(private val activity: MainActivity) {
	// Returns null when the activity has no update manager yet
	suspend operator fun invoke(): UpdateFeatures? {
		// A missing update manager skips the check entirely, so callers get null rather than an
		// exception.
		val updateManager = activity.updateManager ?: return null
		// The check runs on the IO dispatcher, off the caller's thread.
		return withContext(Dispatchers.IO, UpdateChecker(updateManager, null) as suspend CoroutineScope.() -> UpdateFeatures?)
	}
}
