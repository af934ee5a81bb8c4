/*
 * Holds the body of a join message that enters a room as a publisher, with room and role
 * defaulted.
 */
package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

data class JoinRoomBody(
    @SerializedName("request")
    val request: String = "join",
    @SerializedName("room")
    val room: Long = 1234,
    @SerializedName("ptype")
    val ptype: String = "publisher",
    @SerializedName("display")
    val display: String
)
