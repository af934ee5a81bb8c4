/*
 * Mirrors the socket connection into the status text: a lost connection shows a reconnect warning,
 * and a restored one shows the waiting message only if the volunteer is available.
 */
package com.dravinex.camera

suspend fun VolunteerDashboardFragment.observeSocketConnection() {
    socketManager.isConnectedFlow.collect { connected ->
        if (!connected) {
            updateStatusText("Connection lost. Reconnecting...", android.R.color.holo_orange_dark)
        } else {
            if (prefsManager.isVolunteerAvailable()) {
                updateStatusText("Waiting for calls...", android.R.color.holo_green_light)
            }
        }
    }
}
