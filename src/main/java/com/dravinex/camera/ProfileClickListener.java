/*
 * Click listener that passes each click, with the fragment and the clicked view, to one of two
 * static ProfileFragment dispatchers chosen by mode.
 */
package com.dravinex.camera;

import android.view.View;

public final class ProfileClickListener implements View.OnClickListener {
    public final ProfileFragment fragment;
    public final int mode; // 0=back,1=logout

    public ProfileClickListener(ProfileFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        // Only 0 goes to the back dispatcher, and any other mode goes to logout.
        if (mode == 0) {
            handleBack(v);
        } else {
            handleLogout(v);
        }
    }

    private void handleBack(View v) {
        ProfileFragment.dispatchBackClick(fragment, v);
    }

    private void handleLogout(View v) {
        ProfileFragment.dispatchLogoutClick(fragment, v);
    }
}
