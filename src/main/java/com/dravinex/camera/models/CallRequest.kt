/*
 * Carries a call length as a whole number of minutes, required.
 */
package com.dravinex.camera.models

data class CallRequest(
    val duration_minutes: Int
)
