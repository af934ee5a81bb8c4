package com.dravinex.camera;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * One class serves two callbacks. Action 0 handles an invalid auth token, and any other value
 * handles a successful volunteer registration.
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
                VolunteerDashboardFragment.onInvalidAuthToken(this.fragment);
                return Unit.INSTANCE;
            default:
                VolunteerDashboardFragment.onRegistrationSucceeded(this.fragment);
                return Unit.INSTANCE;
        }
    }
}
