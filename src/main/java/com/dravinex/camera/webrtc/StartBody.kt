/*
 * Gson-mapped body for StartRequest; its "request" field defaults to "start".
 */
package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

data class StartBody(
    @SerializedName("request")
    val request: String = "start"
)
