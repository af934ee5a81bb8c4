/*
 * Click listener that asks the user dashboard for a call, passing a fixed value of 5, 15 or 30
 * chosen by mode along with the progress bar given at construction.
 */
package com.dravinex.camera;

import android.view.View;
import android.widget.ProgressBar;

public final class UserDashboardClickListener implements View.OnClickListener {
    public final UserDashboardFragment fragment;
    /**
     * Passed on unchanged to requestCall for each value.
     */
    public final ProgressBar progressBar;
    public final int mode; // 0=5m,1=15m,other=30m

    public UserDashboardClickListener(UserDashboardFragment fragment, ProgressBar pb, int mode) {
        this.fragment = fragment;
        this.progressBar = pb;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        // Mode 0 gives 5 and mode 1 gives 15, and every other value falls to 30.
        switch (mode) {
            case 0:
                handle5(v);
                break;
            case 1:
                handle15(v);
                break;
            default:
                handle30(v);
                break;
        }
    }

    private void handle5(View v) {
        fragment.requestCall(5, progressBar);
    }

    private void handle15(View v) {
        fragment.requestCall(15, progressBar);
    }

    private void handle30(View v) {
        fragment.requestCall(30, progressBar);
    }
}
