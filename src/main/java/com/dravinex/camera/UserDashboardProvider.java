/*
 * Kotlin no-argument callback for the user dashboard that either reacts to an invalid auth token
 * or records a successful call request, returning Unit as Kotlin expects.
 */
package com.dravinex.camera;

import android.app.Activity;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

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
            Log.e("UserDashboardFragment", "\ud83d\udd10 Authentication token invalid - redirecting to login");
            // The auth error is handled on the UI thread through UserDashboardTask mode 1; when
            // the fragment has no activity, nothing happens beyond the log.
            Activity activity = fragment.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new UserDashboardTask(fragment, 1));
            }
        } else {
            Log.d("UserDashboardFragment", "Call request successful");
            fragment.setHasUserRequestedCall(true);
        }
        return Unit.INSTANCE;
    }
}
