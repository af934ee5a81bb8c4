package com.dravinex.camera

suspend fun IncomingCallActivity.awaitIncomingCallState() {
    // Only Ended and Idle are handed on; every other state is ignored.
    callManager.getCallState().collect { callState ->
        when (callState) {
            is CallState.Ended, is CallState.Idle -> awaitEmittedState(callState)
            else -> { /* no-op */ }
        }
    }
}
