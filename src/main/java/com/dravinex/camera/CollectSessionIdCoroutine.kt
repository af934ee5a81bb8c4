package com.dravinex.camera

/**
 * This suspends while collecting and returns only when collection ends or is cancelled.
 */
suspend fun collectSessionIdCoroutine(fragment: WaitingForConnectionFragment) {
    // Mode 1 handles session ID updates
    fragment.callManager.sessionId.collect(WaitingForConnectionListener(fragment, 1))
}
