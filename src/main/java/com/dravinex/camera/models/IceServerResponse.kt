/*
 * Wraps IceServerData with a success flag; both are required.
 */
package com.dravinex.camera.models

data class IceServerResponse(
    val success: Boolean,
    val data: IceServerData
)
