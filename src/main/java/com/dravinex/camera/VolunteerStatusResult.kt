package com.dravinex.camera

import com.dravinex.camera.models.VolunteerStatus

/**
 * The outcome of VolunteerApi.getAvailabilityStatus.
 */
sealed class VolunteerStatusResult {
    data class Success(val data: VolunteerStatus) : VolunteerStatusResult()
    /** 401: the token was refused. */
    object SessionExpired : VolunteerStatusResult()
    /** 403: the account is not an authorized volunteer. */
    object AuthError : VolunteerStatusResult()
    /** Any other status, or no answer. */
    object NetworkError : VolunteerStatusResult()
}
