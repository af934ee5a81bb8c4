/*
 * Carries one availability flag, required because it has no default.
 */
package com.dravinex.camera.models

data class AvailabilityUpdate(
    val is_available: Boolean
)
