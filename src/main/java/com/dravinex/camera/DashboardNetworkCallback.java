/*
 * Relays ConnectivityManager network events to one dashboard fragment, picked by kind. When a
 * network becomes available it refreshes that fragment's connection status and, if its socket
 * manager reports no connection, calls connect with the stored auth token. When a network is lost
 * it only refreshes the status. A kind other than 0 or 1 matches no case, so both callbacks do
 * nothing.
 */
package com.dravinex.camera;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

/**
 * Network callback for monitoring connectivity changes
 */
public final class DashboardNetworkCallback extends ConnectivityManager.NetworkCallback {
    /**
     * 0 means the owner is a UserDashboardFragment and 1 a VolunteerDashboardFragment. The owner
     * must match the kind, or the cast throws ClassCastException.
     */
    public final int kind;
    public final Object owner;

    public DashboardNetworkCallback(final int n, final Object owner) {
        this.kind = n;
        this.owner = owner;
    }

    @Override
    public final void onAvailable(final Network network) {
        // Both cases call into the fragment on whatever thread delivers the callback.
        switch (this.kind) {
            case 0:
                Log.d("UserDashboardFragment", "Network available - attempting socket reconnection");
                final UserDashboardFragment userDashboardFragment = (UserDashboardFragment)this.owner;
                // Status is refreshed before the reconnect attempt, so it shows the state as of
                // this callback and not the result of connect.
                userDashboardFragment.updateConnectionStatus();
                // The isConnected check keeps an already connected socket from being connected
                // again, since onAvailable can fire for each network that comes up.
                if (!userDashboardFragment.socketManager.isConnected()) {
                    final String authToken = userDashboardFragment.prefsManager.getAuthToken();
                    // A missing token becomes an empty string, so connect is still called rather
                    // than skipped.
                    userDashboardFragment.socketManager.connect(authToken != null ? authToken : "");
                    break;
                }
                break;
            case 1:
                Log.d("VolunteerDashboard", "Network available - attempting socket reconnection");
                final VolunteerDashboardFragment volunteerDashboardFragment = (VolunteerDashboardFragment)this.owner;
                volunteerDashboardFragment.updateConnectionStatus();
                if (!volunteerDashboardFragment.socketManager.isConnected()) {
                    final String authToken2 = volunteerDashboardFragment.prefsManager.getAuthToken();
                    volunteerDashboardFragment.socketManager.connect(authToken2 != null ? authToken2 : "");
                    break;
                }
                break;
        }
    }

    @Override
    public final void onLost(final Network network) {
        switch (this.kind) {
            case 0:
                Log.d("UserDashboardFragment", "Network lost");
                ((UserDashboardFragment)this.owner).updateConnectionStatus();
                break;
            case 1:
                Log.d("VolunteerDashboard", "Network lost");
                ((VolunteerDashboardFragment)this.owner).updateConnectionStatus();
                break;
        }
    }
}
