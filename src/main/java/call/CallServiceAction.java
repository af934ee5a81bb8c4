package call;

import ice.PrefsManager;

import android.util.Log;

import androidx.lifecycle.V_2;
import androidx.lifecycle.e0_2;

import com.jiangdg.ausbc.CameraClient;
import com.dravinex.camera.PhoneCameraFragment;
import com.dravinex.camera.call.CallManager;
import com.dravinex.camera.service.CallListenerService;
import com.dravinex.camera.socket.SocketManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import intrinsics.KotlinIntrinsics;

import scheduling.DefaultScheduler;
import scheduling.IoScheduler;

import v4.CoroutineLauncher;
import v4.DispatcherHolder;

import state.LifecycleOwner2;
import state.StateRestoreObserver;

/**
 * A single Function0 dispatching on kind. target must be of the type that kind casts to, or
 * invoke() throws ClassCastException.
 */
public final class CallServiceAction implements Function0 {
    public final int kind;
    public final Object target;

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;

        switch (this.kind) {
            // Order: ensure CallManager listeners, read the saved availability, push it to the
            // socket, start the async update, then register the incoming-call listener.
            case 0:
                CallListenerService service = (CallListenerService) this.target;
                int defaultState = CallListenerService.DEFAULT_STATE;
                Log.d("CallListenerService", "✅ Service registered as volunteer");

                // Make sure CallManager listeners are set up
                CallManager callManager = service.callManager;
                // Throws UninitializedPropertyAccessException if the field was never assigned. The
                // throw null only ends the branch.
                if (callManager == null) {
                    KotlinIntrinsics.throwUninitializedPropertyAccessException("callManager");
                    throw null;
                }
                callManager.ensureListenersSetup();
                Log.d("CallListenerService", "✅ CallManager listeners ensured");

                // Use saved availability state from preferences
                PrefsManager prefs = service.prefsManager;
                if (prefs == null) {
                    KotlinIntrinsics.throwUninitializedPropertyAccessException("prefsManager");
                    throw null;
                }
                // With no saved value this is false, so the volunteer starts unavailable.
                boolean savedAvailability = prefs.preferences.getBoolean("volunteer_availability", false);
                Log.d("CallListenerService", "Service using saved volunteer availability: " + savedAvailability);

                SocketManager socketManager = service.socketManager;
                if (socketManager == null) {
                    KotlinIntrinsics.throwUninitializedPropertyAccessException("socketManager");
                    throw null;
                }
                // Set on the socket synchronously, before the coroutine below is started.
                socketManager.updateAvailability(savedAvailability);
                Log.d("CallListenerService", "✅ Socket.IO availability set to " + savedAvailability);

                // Launch the availability update with the saved state
                DefaultScheduler defaultDispatcher = DispatcherHolder.DEFAULT;
                // Runs on a scope built from IoScheduler. invoke() returns without waiting for
                // AvailabilityUpdater.
                CoroutineLauncher.launch(CoroutineLauncher.createScope(IoScheduler.INSTANCE), null,
                        new AvailabilityUpdater(service, savedAvailability, null), 3);

                // Register incoming call listener
                SocketManager sm = service.socketManager;
                if (sm == null) {
                    KotlinIntrinsics.throwUninitializedPropertyAccessException("socketManager");
                    throw null;
                }
                // Kind 0 routes socket incoming calls to this service's handler.
                sm.onIncomingCall(new IncomingCallRelay(0, service));

                Log.d("CallListenerService", "Call listener registered - CallManager and service will handle incoming calls");
                return unit;

            case 1:
                return V_2.c((e0_2) this.target);

            case 2:
                CameraClient client = (CameraClient) this.target;
                return CameraClient.d(client);

            case 3:
                PhoneCameraFragment fragment = (PhoneCameraFragment) this.target;
                return PhoneCameraFragment.runShowVideoViews(fragment);

            default:
                // Adds a StateRestoreObserver to the owner's lifecycle and returns Unit.
                LifecycleOwner2 owner = (LifecycleOwner2) this.target;
                owner.getLifecycle().a(new StateRestoreObserver(owner));
                return unit;
        }
    }


    public CallServiceAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }


}
