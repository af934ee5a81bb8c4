package com.dravinex.camera;

import kotlin.jvm.functions.Function0;

/**
 * One class serves two callbacks. Action 0 handles an invalid auth token, and any other value runs
 * the dashboard action.
 */
public final class VolunteerDashboardAction implements Function0 {
    public final int action;
    public final VolunteerDashboardFragment fragment;

    public VolunteerDashboardAction(VolunteerDashboardFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        switch (this.action) {
            case 0:
                return VolunteerDashboardFragment.onInvalidAuthToken(this.fragment);
            default:
                return VolunteerDashboardFragment.onDashboardAction(this.fragment);
        }
    }
}
