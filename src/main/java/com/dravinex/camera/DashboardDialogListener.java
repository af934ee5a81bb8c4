package com.dravinex.camera;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

/**
 * OnClickListener implementations
 */
public final class DashboardDialogListener implements DialogInterface.OnClickListener {
    /**
     * Values 0 to 2 route to VolunteerDashboardFragment handlers (back, logout, auth-error
     * dismissal). Any other value routes to UserDashboardFragment back. The fragment must be of
     * the type its kind expects, or the cast throws ClassCastException.
     */
    public final int kind;
    public final Fragment fragment;

    public DashboardDialogListener(final Fragment fragment, final int n) {
        this.kind = n;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        switch (this.kind) {
            case 0:
                VolunteerDashboardFragment.onBackClicked((VolunteerDashboardFragment)this.fragment, dialogInterface, n);
                break;
            case 1:
                VolunteerDashboardFragment.onLogoutClicked((VolunteerDashboardFragment)this.fragment, dialogInterface, n);
                break;
            case 2:
                VolunteerDashboardFragment.onAuthErrorDialogDismissed((VolunteerDashboardFragment)this.fragment, dialogInterface, n);
                break;
            default:
                UserDashboardFragment.onBackClicked((UserDashboardFragment)this.fragment, dialogInterface, n);
                break;
        }
    }
}
