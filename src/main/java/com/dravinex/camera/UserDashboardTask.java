/*
 * Runnable that calls back into the user dashboard: mode 0 refreshes the connection status, and
 * any other mode runs its auth error handling, as UserDashboardProvider posts it with mode 1.
 */
package com.dravinex.camera;

public final class UserDashboardTask implements Runnable {
    public final UserDashboardFragment fragment;
    public final int mode; // 0=updateConnectionStatus, 1=handleAuthError
    
    public UserDashboardTask(UserDashboardFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }
    
    @Override
    public void run() {
        if (mode == 0) {
            fragment.updateConnectionStatus();
        } else {
            fragment.handleAuthError();
        }
    }
}
