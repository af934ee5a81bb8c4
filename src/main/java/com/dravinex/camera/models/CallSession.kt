/*
 * Describes a call by id, user, duration and free-text status; volunteerId may be null.
 */
package com.dravinex.camera.models

data class CallSession(
    val callId: String,
    val userId: Int,
    val volunteerId: Int?,
    val durationMinutes: Int,
    val status: String
)
