/*
 * Stateless flow collector, shared through the single INSTANCE, that only logs each emitted call
 * state under the VolunteerDashboard tag and returns Unit without suspending.
 */
package com.dravinex.camera;

import android.util.Log;

import com.dravinex.camera.call.CallState;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

public final class CallStateLogger implements FlowCollector<Object> {
    public static final CallStateLogger INSTANCE = new CallStateLogger();

    @Override
    public final Object emit(Object obj, Continuation<? super Unit> continuation) {
        Log.d("VolunteerDashboard", "Call state changed: " + (CallState) obj);
        return Unit.INSTANCE;
    }
}
