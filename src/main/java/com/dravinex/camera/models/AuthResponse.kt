/*
 * Holds tokens, the UserData record and a volunteer flag; absent message stays null, isVolunteer
 * defaults false.
 */
package com.dravinex.camera.models

data class AuthResponse(
    val message: String? = null,
    val accessToken: String,
    val refreshToken: String,
    val user: UserData,
    val isVolunteer: Boolean = false
)
