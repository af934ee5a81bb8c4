package com.dravinex.camera.webrtc

import org.webrtc.SessionDescription

/**
 * Events of JanusClient: the session, plugin handles, the video room and the remote SDP.
 */
interface JanusListener {
    fun onConnected()
    fun onDisconnected()
    fun onError(code: Int, reason: String)
    fun onPluginAttached(transaction: String, handleId: Long, pluginType: String)
    fun onRoomJoined(handleId: Long, roomId: Long, privateId: Long, publishers: List<Publisher>)
    fun onPublishersChanged(publishers: List<Publisher>)
    fun onRemoteSdp(handleId: Long, sdp: SessionDescription)
    fun onInvalidFeedId(feedId: Long)
}
