/*
 * Carries a session description, its type and SDP text, under the keys type and sdp.
 */
package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

data class Jsep(
    @SerializedName("type")
    val type: String,
    @SerializedName("sdp")
    val sdp: String
)
