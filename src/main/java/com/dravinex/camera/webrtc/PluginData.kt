/*
 * Pairs a plugin name with its VideoRoomData payload under the plugin and data keys.
 */
package com.dravinex.camera.webrtc

import com.google.gson.annotations.SerializedName

data class PluginData(
    @SerializedName("plugin")
    val plugin: String,
    @SerializedName("data")
    val data: VideoRoomData
)
