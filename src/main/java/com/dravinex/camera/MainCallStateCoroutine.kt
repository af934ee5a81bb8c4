package com.dravinex.camera

import app.update.UpdateManager

/**
 * This suspends while collecting; one UpdateManager instance receives every emitted state.
 */
private suspend fun mainCallStateCoroutine(activity: MainActivity) {
    activity.callManager.callState.collect(UpdateManager(activity))
}
