package com.dravinex.camera.models

import com.google.gson.annotations.SerializedName

/**
 * Body of the push-token upload; sent under the same key as the map the Java uploader builds.
 */
data class FcmTokenRequest(
    @SerializedName("fcm_token") val token: String
)
