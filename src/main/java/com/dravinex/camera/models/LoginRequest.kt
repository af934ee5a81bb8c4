/*
 * Sends email and password; app_type is optional and null by default.
 */
package com.dravinex.camera.models

data class LoginRequest(
    val email: String,
    val password: String,
    val app_type: String? = null
)
