package com.dravinex.camera.models

/**
 * The two kinds of account; the name is stored under the prefs key "user_role".
 */
enum class UserRole {
    VOLUNTEER,
    USER_NEEDING_HELP
}
