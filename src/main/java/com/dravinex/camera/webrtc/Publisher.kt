package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

/**
 * Publisher information
 */
data class Publisher(
    @SerializedName("id")
    val id: Long,
    @SerializedName("display")
    val display: String? = null,
    @SerializedName("audio_codec")
    val audioCodec: String? = null,
    @SerializedName("video_codec")
    val videoCodec: String? = null
)
