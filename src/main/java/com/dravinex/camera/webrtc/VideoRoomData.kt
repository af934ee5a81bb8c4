package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

/**
 * The data of a videoroom plugin event. leaving is a number, or a string for rooms with string ids.
 */
data class VideoRoomData(
    @SerializedName("videoroom")
    val event: String? = null,
    @SerializedName("room")
    val room: Long? = null,
    @SerializedName("id")
    val id: Long? = null,
    @SerializedName("private_id")
    val privateId: Long? = null,
    @SerializedName("publishers")
    val publishers: List<Publisher>? = null,
    @SerializedName("error")
    val error: String? = null,
    @SerializedName("error_code")
    val errorCode: Int? = null,
    @SerializedName("leaving")
    val leaving: Any? = null,
    @SerializedName("joining")
    val joining: Publisher? = null
)
