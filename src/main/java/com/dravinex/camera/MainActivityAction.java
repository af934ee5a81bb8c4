/*
 * Maps small action codes to MainActivity navigation calls, so one Function0 class can serve as
 * several screen callbacks. MainActivityCallback, for example, uses it for the cancel and
 * call-connected listeners on the waiting screen.
 */
package com.dravinex.camera;

import com.dravinex.camera.models.UserRole;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ice.PreferencesManager;

/**
 * Navigation callback keyed by action. Action 4 and any unknown value both open the profile screen.
 */
public final class MainActivityAction implements Function0 {
    public final int action;
    public final MainActivity activity;

    public MainActivityAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0:
                activity.showUserDashboard();
                return unit;
            case 1:
                // Passes true, the same flag NavigateToCameraAction carries as useUsbCamera.
                activity.navigateToCamera(true);
                return unit;
            case 2:
                activity.showRoleSelection();
                return unit;
            case 3:
                {
                    PreferencesManager prefsManager = activity.prefsManager;
                    // Action 3 picks the dashboard from the stored role; any role other than
                    // VOLUNTEER, including null, gets the user dashboard.
                    if (prefsManager.getRole() == UserRole.VOLUNTEER) {
                        activity.showVolunteerDashboard();
                    } else {
                        activity.showUserDashboard();
                    }
                    return unit;
                }
            case 4:
                activity.showProfileFragment();
                return unit;
            default:
                activity.showProfileFragment();
                return unit;
        }
    }
}
