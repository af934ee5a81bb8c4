package com.dravinex.camera.call

/**
 * Connection status of the call, as reported through CallManager.updateConnectionStatus.
 */
enum class ConnectionStatus {
    Disconnected
}
