/*
 * Listens for the call-ended broadcast action and forwards it to the owning PhoneCameraFragment,
 * which ends the call.
 */
package com.dravinex.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class CallEndedReceiver extends BroadcastReceiver {
    public final PhoneCameraFragment fragment;

    public CallEndedReceiver(PhoneCameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored, because the action string must match
        // exactly.
        if ("com.dravinex.camera.CALL_ENDED".equals(intent != null ? intent.getAction() : null)) {
            Log.d(this.fragment.TAG, "Received call ended broadcast from notification");
            this.fragment.endCall();
        }
    }
}
