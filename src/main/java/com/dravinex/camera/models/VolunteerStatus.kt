package com.dravinex.camera.models

/**
 * The volunteer's status as the server holds it.
 */
data class VolunteerStatus(
    val is_available: Boolean,
    val is_authorized: Boolean,
    val camera_skin: String? = null
)
