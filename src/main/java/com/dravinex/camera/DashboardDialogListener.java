package com.dravinex.camera;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * OnClickListener implementations
 */
public final class DashboardDialogListener implements DialogInterface.OnClickListener {
    /**
     * Values 0 to 2 route to VolunteerDashboardFragment handlers (overlay permission granted,
     * overlay permission denied, session-expired "Log In"). Any other value is the
     * UserDashboardFragment's session-expired "Log In". Kinds 0 and 1 need a
     * VolunteerDashboardFragment, or the cast throws ClassCastException.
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
                VolunteerDashboardFragment.onOverlayPermissionGranted((VolunteerDashboardFragment)this.fragment, dialogInterface, n);
                break;
            case 1:
                VolunteerDashboardFragment.onOverlayPermissionDenied((VolunteerDashboardFragment)this.fragment, dialogInterface, n);
                break;
            default:
                // Both dashboards' session-expired dialogs lead to login.
                final FragmentActivity activity = this.fragment.getActivity();
                if (activity instanceof MainActivity) {
                    ((MainActivity)activity).showLoginForRole();
                }
                break;
        }
    }
}
