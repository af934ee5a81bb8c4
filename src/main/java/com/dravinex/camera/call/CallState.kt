/*
 * Sealed set of call states: five singleton phases plus Error carrying a message, so a `when` over
 * CallState can be exhaustive.
 */
package com.dravinex.camera.call

/**
 * Represents the state of a call.
 */
sealed class CallState {
    object Idle : CallState()
    object Loading : CallState()
    object Success : CallState()
    data class Error(val message: String) : CallState()
    object Cancelled : CallState()
    object Ringing : CallState()
    object Connected : CallState()
    object Ended : CallState()
    object Rejected : CallState()
}
