package com.dravinex.camera

import com.dravinex.camera.call.CallState

suspend fun IncomingCallActivity.awaitIncomingCallState() {
    // Only Ended and Idle are handed on; every other state is ignored.
    callManager.callState.collect { callState ->
        when (callState) {
            is CallState.Ended, is CallState.Idle -> awaitEmittedState(callState)
            else -> { /* no-op */ }
        }
    }
}
