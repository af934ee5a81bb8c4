package com.dravinex.camera;

import android.util.Log;

import actions.ActivityRunnable;
import collections.MapUtils;

import com.dravinex.camera.models.UserRole;
import com.dravinex.camera.webrtc.WebRtcHelper;

import java.util.concurrent.CountDownLatch;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The types of first and second depend on action. A mismatched pair fails with ClassCastException
 * only when invoked.
 */
public final class CallActionTask implements Function0 {
    public final int action;
    public final Object first;
    public final Object second;

    public CallActionTask(Object first, int action, Object second) {
        this.action = action;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (this.action) {
            case 0:
                {
                    IncomingCallActivity activity = (IncomingCallActivity) this.first;
                    // The id handed over from the accept click is passed on to the runnable rather
                    // than read again from the activity.
                    String acceptedCallId = (String) this.second;
                    Log.d("IncomingCallActivity", "Call accepted successfully, navigating to camera");
                    String callId = activity.callId;
                    Pair[] pairs = new Pair[3];
                    pairs[0] = new Pair("call_id", callId == null ? "" : callId);
                    pairs[1] = new Pair("user_id", activity.userId);
                    pairs[2] = new Pair("duration_minutes", activity.durationMinutes);
                    com.bumptech.glide.d_2.q(activity, "call_answered", MapUtils.mapOf(pairs));
                    // runOnUiThread runs the runnable at once when already on the UI thread and
                    // posts it otherwise.
                    activity.runOnUiThread(new ActivityRunnable(activity, 14, acceptedCallId));
                    return unit;
                }
            case 1:
                {
                    UserRole role = (UserRole) this.first;
                    MainActivity activity = (MainActivity) this.second;
                    // Roles other than these two fall through with no navigation. A null role
                    // throws NullPointerException.
                    switch (role) {
                        case VOLUNTEER:
                            activity.showVolunteerDashboard();
                            break;
                        case USER_NEEDING_HELP:
                            activity.showUserHome();
                            break;
                    }
                    return unit;
                }
            case 2:
                return PhoneCameraFragment.handleInitViewsEvent((PhoneCameraFragment) this.first, (String) this.second);
            case 3:
                return UsbCameraFragment.handleLongClickEvent((UsbCameraFragment) this.first, (String) this.second);
            default:
                // Any action outside 0 to 3 is treated as the renderer release task.
                return WebRtcHelper.releaseRenderersTask((WebRtcHelper) this.first, (CountDownLatch) this.second);
        }
    }
}
