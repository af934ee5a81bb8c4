/*
 * Handles both buttons of the incoming call screen, chosen by the action code: 0 accepts the call
 * and any other value rejects it. Both paths first clear isRinging and stop the ringtone,
 * vibration and timeout, so nothing keeps alerting once the user has chosen. Accept hands the call
 * to CallManager.answerCall with a CallActionTask for success and a lambda for failure. Reject
 * logs analytics, asks CallManager to reject and closes the activity at once.
 */
package com.dravinex.camera;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.cameranewvision.R;
import com.dravinex.camera.call.CallManager;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;

public final class IncomingCallClickListener implements View.OnClickListener {
    public final int action;
    public final IncomingCallActivity activity;

    public IncomingCallClickListener(IncomingCallActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        IncomingCallActivity activity = this.activity;
        switch (this.action) {
            case 0:
                {
                    Log.d("IncomingCallActivity", "Accept button clicked");
                    activity.isRinging = false;
                    activity.stopRingtone();
                    activity.stopVibration();
                    activity.cancelTimeout();
                    String callId = activity.callId;
                    // Without a call id there is nothing to answer, so the error is logged and the
                    // screen closes instead of waiting for a result.
                    if (callId != null) {
                        Log.d("IncomingCallActivity", "Accepting call via CallManager: ".concat(callId));
                        CallManager callManager = activity.callManager;
                        // The activity stays open here. On success CallActionTask action 0 runs
                        // and carries on from there.
                        // On failure the error is shown and the screen closes.
                        callManager.answerCall(new CallActionTask(activity, 0, callId), error -> {
                            // The failure text is the answer-failed string resource with the error
                            // value formatted in as its argument.
                            Toast.makeText(activity, activity.getString(R.string.incoming_call_answer_failed, error), Toast.LENGTH_LONG).show();
                            activity.finish();
                            return Unit.INSTANCE;
                        });
                    } else {
                        Log.e("IncomingCallActivity", "Cannot accept call: callId is null");
                        activity.finish();
                    }
                    return;
                }
            default:
                {
                    Log.d("IncomingCallActivity", "Reject button clicked");
                    activity.isRinging = false;
                    activity.stopRingtone();
                    activity.stopVibration();
                    activity.cancelTimeout();
                    Log.d("IncomingCallActivity", "Rejecting call via CallManager");
                    String callId = activity.callId;
                    Pair[] pairs = new Pair[3];
                    // As in CallActionTask, a missing call id is sent to analytics as an empty
                    // string.
                    pairs[0] = new Pair("call_id", callId == null ? "" : callId);
                    pairs[1] = new Pair("user_id", activity.userId);
                    pairs[2] = new Pair("duration_minutes", activity.durationMinutes);
                    Analytics.logAnalyticsEvent(activity, "call_rejected", MapsKt.mapOf(pairs));
                    CallManager callManager = activity.callManager;
                    // Rejection does not wait for any result; the activity finishes right after
                    // the request is made.
                    callManager.rejectCall();
                    activity.finish();
                    return;
                }
        }
    }
}
