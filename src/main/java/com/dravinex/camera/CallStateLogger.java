package com.dravinex.camera;

import android.util.Log;

import com.dravinex.camera.call.CallState;

import listeners.CallEventListener;

/**
 * Stateless singleton, so reuse INSTANCE. A non-CallState event fails the cast.
 */
public final class CallStateLogger implements CallEventListener {
    public static final CallStateLogger INSTANCE = new CallStateLogger();

    @Override
    public final void onEvent(Object obj) {
        Log.d("VolunteerDashboard", "Call state changed: " + (CallState) obj);
    }
}
