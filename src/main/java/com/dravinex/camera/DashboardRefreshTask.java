/*
 * Runnable that refreshes a dashboard fragment's connection status, taking the user or the
 * volunteer path by mode.
 */
package com.dravinex.camera;

import androidx.fragment.app.Fragment;

public final class DashboardRefreshTask implements Runnable {
    public final Fragment fragment;
    public final boolean flag1;
    public final boolean flag2;
    /**
     * Any value other than 0 takes the volunteer path, so the fragment must then be a
     * VolunteerDashboardFragment or the cast throws.
     */
    public final int mode; // 0=user,1=volunteer

    public DashboardRefreshTask(Fragment fragment, boolean flag1, boolean flag2, int mode) {
        this.fragment = fragment;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) {
            // The user dashboard reads the network and socket state again itself.
            ((UserDashboardFragment) fragment).updateConnectionStatus();
        } else {
            VolunteerDashboardFragment.applyConnectionStatus((VolunteerDashboardFragment) fragment, flag1, flag2);
        }
    }
}
