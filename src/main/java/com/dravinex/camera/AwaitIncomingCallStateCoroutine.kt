/*
 * Watches the call manager's state and passes any ended or idle state to stopRingingAndClose;
 * every other state is ignored.
 */
package com.dravinex.camera

import com.dravinex.camera.call.CallState

suspend fun IncomingCallActivity.closeWhenCallEnds() {
    callManager.callState.collect { callState ->
        when (callState) {
            is CallState.Ended, is CallState.Idle -> stopRingingAndClose(callState)
            else -> { /* no-op */ }
        }
    }
}
