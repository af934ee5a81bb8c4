/*
 * Click listener that passes a card click, with the fragment and the clicked view, to
 * RoleSelectionFragment's static dispatchers, so one class serves both role cards.
 */
package com.dravinex.camera;

import android.view.View;

public final class RoleSelectionClickListener implements View.OnClickListener {
    public final RoleSelectionFragment fragment;
    public final int mode; // 0=volunteer,1=user

    public RoleSelectionClickListener(RoleSelectionFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        // Mode 0 picks the volunteer card, and every other value picks the user card.
        if (mode == 0) {
            handleVolunteer(v);
        } else {
            handleUser(v);
        }
    }

    private void handleVolunteer(View v) {
        RoleSelectionFragment.dispatchVolunteerCardClick(fragment, v);
    }

    private void handleUser(View v) {
        RoleSelectionFragment.dispatchUserCardClick(fragment, v);
    }
}
