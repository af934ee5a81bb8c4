package com.dravinex.camera

/**
 * The outcome of VolunteerApi.updateAvailabilityStatus: 2xx, 401, 403, or anything else.
 */
enum class AvailabilityUpdateResult {
    Success,
    Unauthorized,
    NotAuthorized,
    ServerError
}
