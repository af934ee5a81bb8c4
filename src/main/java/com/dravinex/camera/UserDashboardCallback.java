/*
 * Collects flow values for a UserDashboardFragment and, by the kind given at construction, treats
 * each value as a call state, an error message or a socket connection flag. Kind 0 hands call
 * states to the fragment. Kind 1 shows a non-null message as a long toast and then clears the
 * error on the fragment's CallManager. Any other kind refreshes the connection status and the
 * button states.
 */
package com.dravinex.camera;

import android.util.Log;
import android.widget.Toast;

import com.dravinex.camera.call.CallManager;
import com.dravinex.camera.call.CallState;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.flow.FlowCollector;

public final class UserDashboardCallback implements FlowCollector<Object> {
    /**
     * Chooses the branch in emit; every value other than 0 and 1 takes the Boolean branch, so the
     * emitted type must match the kind or the cast throws ClassCastException.
     */
    public final int kind;
    public final UserDashboardFragment fragment;

    public UserDashboardCallback(UserDashboardFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final Object emit(Object obj, Continuation<? super Unit> continuation) {
        switch (kind) {
            case 0:
                {
                    CallState call = (CallState) obj;
                    this.fragment.handleCallStateChange(call);
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    String message = (String) obj;
                    if (message != null) {
                        UserDashboardFragment userDashboardFragment = this.fragment;
                        // The literal 1 is Toast.LENGTH_LONG; the error is cleared only after the
                        // toast is shown.
                        Toast.makeText(userDashboardFragment.requireContext(), message, 1).show();
                        CallManager manager = userDashboardFragment.callManager;
                        if (manager == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("callManager");
                            throw null;
                        }
                        manager.clearError();
                    }
                    return Unit.INSTANCE;
                }
            default:
                {
                    // Unboxing throws NullPointerException if a null Boolean is emitted.
                    boolean connected = ((Boolean) obj).booleanValue();
                    String str = "Socket connection state changed: " + connected;
                    Log.d("UserDashboardFragment", str);
                    this.fragment.updateConnectionStatus();
                    this.fragment.updateButtonStates();
                    return Unit.INSTANCE;
                }
        }
    }
}
