/*
 * Body of the publish message; audio and video both default to true, so building it with no
 * arguments asks for both.
 */
package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

data class PublishBody(
    @SerializedName("request")
    val request: String = "publish",
    @SerializedName("audio")
    val audio: Boolean = true,
    @SerializedName("video")
    val video: Boolean = true
)
