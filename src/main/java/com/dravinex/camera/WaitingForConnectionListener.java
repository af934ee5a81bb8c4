/*
 * Flow collector for WaitingForConnectionFragment, selected by action code. Action 0 passes each
 * call state to handleCallStateChange, and any other value records a session id. Neither branch
 * suspends; each returns Unit right after handling the value.
 */
package com.dravinex.camera;

import android.util.Log;

import com.dravinex.camera.call.CallState;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

public final class WaitingForConnectionListener implements FlowCollector<Object> {
    public final int action;
    public final WaitingForConnectionFragment fragment;

    public WaitingForConnectionListener(WaitingForConnectionFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final Object emit(Object obj, Continuation<? super Unit> continuation) {
        switch (this.action) {
            case 0:
                this.fragment.handleCallStateChange((CallState) obj);
                return Unit.INSTANCE;
            default:
                {
                    Integer sessionId = (Integer) obj;
                    // Null emissions are skipped, and a repeated or changed id arriving after the
                    // first is dropped without a log line.
                    if (sessionId != null) {
                        WaitingForConnectionFragment fragment = this.fragment;
                        // Only the first session id reported is kept
                        if (fragment.sessionId == null) {
                            Log.d("WaitingForConnection",
                                    "\ud83d\udce5 Received sessionId from CallManager: " + sessionId);
                            fragment.sessionId = sessionId;
                        }
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}
