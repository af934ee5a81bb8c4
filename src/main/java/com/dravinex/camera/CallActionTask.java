/*
 * Bundles three unrelated no-argument callbacks behind one Function0, chosen by the action code
 * given at construction. The two Object fields hold that action's inputs and are cast back to
 * concrete types inside invoke. Action 0 completes an accepted incoming call by logging analytics
 * and navigating to the camera. Action 1 opens the dashboard for a user role, and any other code
 * releases video renderers and signals a latch. Each branch returns Unit.
 */
package com.dravinex.camera;

import android.util.Log;

import com.dravinex.camera.models.UserRole;
import com.dravinex.camera.webrtc.WebRtcHelper;

import java.util.concurrent.CountDownLatch;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class CallActionTask implements Function0 {
    public final int action;
    public final Object first;
    public final Object second;

    /**
     * The argument order is (first, action, second), so the action sits between its two payloads;
     * pairing an action with payloads of the wrong types fails with a ClassCastException in
     * invoke.
     */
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
                    String acceptedCallId = (String) this.second;
                    Log.d("IncomingCallActivity", "Call accepted successfully, navigating to camera");
                    String callId = activity.callId;
                    Pair[] pairs = new Pair[3];
                    // A null call id is logged as an empty string, so the event always carries a
                    // call_id value.
                    pairs[0] = new Pair("call_id", callId == null ? "" : callId);
                    pairs[1] = new Pair("user_id", activity.userId);
                    pairs[2] = new Pair("duration_minutes", activity.durationMinutes);
                    Analytics.logAnalyticsEvent(activity, "call_answered", MapsKt.mapOf(pairs));
                    // Navigation is wrapped in runOnUiThread so it happens on the UI thread
                    // whichever thread invokes this task; acceptedCallId is the id captured when
                    // the task was built.
                    activity.runOnUiThread(() -> activity.navigateToCamera(acceptedCallId));
                    return unit;
                }
            case 1:
                {
                    UserRole role = (UserRole) this.first;
                    MainActivity activity = (MainActivity) this.second;
                    // Any other role value falls through with no navigation.
                    switch (role) {
                        case VOLUNTEER:
                            activity.showVolunteerDashboard();
                            break;
                        case USER_NEEDING_HELP:
                            activity.showUserDashboard();
                            break;
                    }
                    return unit;
                }
            default:
                // Any action outside 0 and 1 is treated as the renderer release task.
                ((WebRtcHelper) this.first).releaseVideoRenderers();
                ((CountDownLatch) this.second).countDown();
                return unit;
        }
    }
}
