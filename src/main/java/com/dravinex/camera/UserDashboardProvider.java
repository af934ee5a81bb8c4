package com.dravinex.camera;

import kotlin.jvm.functions.Function0;

/**
 * A mode of 0 handles an invalid auth token. Any other value handles a successful call request.
 */
public final class UserDashboardProvider implements Function0<Object> {
    public final UserDashboardFragment fragment;
    public final int mode; // 0=authInvalid,1=callRequestSuccess

    public UserDashboardProvider(UserDashboardFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public Object invoke() {
        if (mode == 0) {
            return UserDashboardFragment.onAuthTokenInvalid(fragment);
        } else {
            return UserDashboardFragment.onCallRequestSucceeded(fragment);
        }
    }
}
