/*
 * Three required strings: email, password and full_name, with no defaults.
 */
package com.dravinex.camera.models

data class RegisterRequest(
    val email: String,
    val password: String,
    val full_name: String
)
