package com.dravinex.camera

import observer.CallStateCollector

/**
 * This suspends while collecting; one CallStateCollector instance receives every emitted state.
 */
private suspend fun mainCallStateCoroutine(activity: MainActivity) {
    activity.callManager.callState.collect(CallStateCollector(activity))
}
