package com.dravinex.camera

/**
 * This suspends while collecting and returns only when collection ends or is cancelled.
 */
suspend fun collectCallStateCoroutine(fragment: WaitingForConnectionFragment) {
    // Mode 0 handles call state updates
    fragment.callManager.callState.collect(WaitingForConnectionListener(fragment, 0))
}
