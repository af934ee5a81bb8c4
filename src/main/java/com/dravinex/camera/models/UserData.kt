/*
 * User record with id, email, name and verification flag; created_at defaults to null.
 */
package com.dravinex.camera.models

data class UserData(
    val id: Int,
    val email: String,
    val full_name: String,
    val is_verified: Boolean,
    val created_at: String? = null
)
