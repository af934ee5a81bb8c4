/*
 * Runs one of two actions as a Kotlin Function0, chosen by kind: 0 sets up a CallListenerService
 * as a volunteer, 3 shows a PhoneCameraFragment's video views, and other kinds do nothing. Case 0
 * needs the service's callManager, prefsManager and socketManager already set, and throws on the
 * first one that is not. It ensures CallManager listeners, reads the saved availability, pushes it
 * to the socket, starts a background update of it, and then registers an IncomingCallRelay for
 * incoming calls.
 */
package call;

import ice.PreferencesManager;

import android.util.Log;

import com.dravinex.camera.PhoneCameraFragment;
import com.dravinex.camera.call.CallManager;
import com.dravinex.camera.service.CallListenerService;
import com.dravinex.camera.socket.SocketManager;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class CallServiceAction implements Function0<Unit> {
    public final int kind;
    public final Object target;

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;

        switch (this.kind) {
            case 0:
                CallListenerService service = (CallListenerService) this.target;
                Log.d("CallListenerService", "✅ Service registered as volunteer");

                // Make sure CallManager listeners are set up
                CallManager callManager = service.callManager;
                if (callManager == null) {
                    // Throws UninitializedPropertyAccessException naming the field; the throw null
                    // after it is never reached and only marks the branch as ending.
                    Intrinsics.throwUninitializedPropertyAccessException("callManager");
                    throw null;
                }
                callManager.ensureListenersSetup();
                Log.d("CallListenerService", "✅ CallManager listeners ensured");

                // Use saved availability state from preferences
                PreferencesManager prefs = service.prefsManager;
                if (prefs == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
                    throw null;
                }
                // With no saved preference the default is false, so a service that has never
                // stored a choice reports itself unavailable.
                boolean savedAvailability = prefs.getPrefs().getBoolean("volunteer_availability", false);
                Log.d("CallListenerService", "Service using saved volunteer availability: " + savedAvailability);

                SocketManager socketManager = service.socketManager;
                if (socketManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("socketManager");
                    throw null;
                }
                // The socket gets the saved state right away, before the background update is even
                // launched.
                socketManager.updateAvailability(savedAvailability);
                Log.d("CallListenerService", "✅ Socket.IO availability set to " + savedAvailability);

                // Launch the availability update with the saved state
                // Runs on a scope built from Dispatchers.IO. invoke() returns without waiting for
                // setAvailability (AvailabilityUpdater.kt).
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, continuation) -> AvailabilityUpdaterKt.setAvailability(service, savedAvailability, continuation));

                // Register incoming call listener
                SocketManager sm = service.socketManager;
                // The field is read and checked again instead of reusing the earlier local; the
                // result is the same unless the field changed in between.
                if (sm == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("socketManager");
                    throw null;
                }
                // Kind 0 makes the relay forward each incoming call, together with this service,
                // to IncomingCallHandler.
                sm.onIncomingCall(new IncomingCallRelay(0, service));

                Log.d("CallListenerService", "Call listener registered - CallManager and service will handle incoming calls");
                return unit;

            case 3:
                PhoneCameraFragment fragment = (PhoneCameraFragment) this.target;
                // The cast throws ClassCastException if kind 3 is built with a target that is not
                // a PhoneCameraFragment.
                fragment.showVideoViews();
                return unit;

            default:
                // Kinds 1, 2 and any others do nothing and still return Unit.
                return unit;
        }
    }


    public CallServiceAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }


}
