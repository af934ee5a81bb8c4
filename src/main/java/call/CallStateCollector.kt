package call

import com.dravinex.camera.service.CallListenerService

suspend fun collectCallState(service: CallListenerService) {
    // collect suspends until the flow completes or this coroutine is cancelled.
    service.callManager.callState.collect { state: app.call.CallState ->
        when (state) {
            app.call.CallState.IDLE -> android.util.Log.d("CallListenerService", "Signaling connected")
            app.call.CallState.ANSWERING -> android.util.Log.d("CallListenerService", "Call answering")
            app.call.CallState.CONNECTED -> {
                service.setAvailability(false)
                android.util.Log.d("CallListenerService", "Call connected - volunteer set to BUSY")
            }
            // ENDED and ERROR both release call resources before marking the volunteer available,
            // so a failed call does not leave them busy.
            app.call.CallState.ENDED, app.call.CallState.ERROR -> {
                service.callManager.cleanup()
                service.setAvailability(true)
                android.util.Log.d("CallListenerService", "Call ended - volunteer set to AVAILABLE")
            }
            else -> android.util.Log.d("CallListenerService", "Call state: $state")
        }
    }
}
