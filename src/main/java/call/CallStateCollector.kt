package call

import com.dravinex.camera.call.CallState
import com.dravinex.camera.service.CallListenerService

suspend fun collectCallState(service: CallListenerService) {
    // collect suspends until the flow completes or this coroutine is cancelled.
    service.callManager.callState.collect { state: CallState ->
        when (state) {
            CallState.Idle -> android.util.Log.d("CallListenerService", "Signaling connected")
            CallState.Ringing -> android.util.Log.d("CallListenerService", "Call answering")
            // CallManager sets Loading once the volunteer has answered.
            CallState.Loading -> {
                service.setAvailability(false)
                android.util.Log.d("CallListenerService", "Call connected - volunteer set to BUSY")
            }
            // Success (call ended) and Error both release call resources before marking the
            // volunteer available, so a failed call does not leave them busy.
            CallState.Success, is CallState.Error -> {
                service.callManager.resetCallState()
                service.setAvailability(true)
                android.util.Log.d("CallListenerService", "Call ended - volunteer set to AVAILABLE")
            }
            else -> android.util.Log.d("CallListenerService", "Call state: $state")
        }
    }
}
