/*
 * Body of the leave message, whose only field is its request name.
 */
package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

data class LeaveBody(
    @SerializedName("request")
    val request: String = "leave"
)
