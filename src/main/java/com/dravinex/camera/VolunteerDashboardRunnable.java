/*
 * Runs one VolunteerDashboardFragment action chosen by kind: 0 handles an auth error, 1 applies
 * the authorization UI, 2 registers as a volunteer, 3 shows the connection-error toast, and any
 * other value registers and then syncs availability.
 */
package com.dravinex.camera;

public final class VolunteerDashboardRunnable implements Runnable {
    public final int kind;
    public final VolunteerDashboardFragment fragment;

    public VolunteerDashboardRunnable(final VolunteerDashboardFragment fragment, final int n) {
        this.kind = n;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.fragment.handleAuthError();
                break;
            case 1:
                VolunteerDashboardFragment.applyAuthorizationUi(this.fragment);
                break;
            case 2:
                this.fragment.registerAsVolunteer();
                break;
            case 3:
                VolunteerDashboardFragment.showConnectionErrorToast(this.fragment);
                break;
            // Registration runs before the availability sync here.
            default:
                final VolunteerDashboardFragment fragment = this.fragment;
                fragment.registerAsVolunteer();
                fragment.syncAvailabilityWithServer();
                break;
        }
    }
}
