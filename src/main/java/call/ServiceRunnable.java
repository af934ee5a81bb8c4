/*
 * Runnable that registers a CallListenerService's call listener: kind 0 does so only when it is
 * not yet registered, and any other kind always does, setting listenerRegistered afterwards.
 */
package call;

import com.dravinex.camera.service.CallListenerService;

public final class ServiceRunnable implements Runnable {
    public final int kind;
    public final CallListenerService service;

    @Override
    public final void run() {
        int kind = this.kind;
        CallListenerService service = this.service;
        switch (kind) {
            case 0:
                if (!service.listenerRegistered) {
                    service.setupCallListener();
                    // The flag is set only after setupCallListener returns, so an exception there
                    // leaves it false.
                    service.listenerRegistered = true;
                }
                return;
            default:
                service.setupCallListener();
                service.listenerRegistered = true;
                return;
        }
    }


    public ServiceRunnable(CallListenerService service, int kind) {
        this.kind = kind;
        this.service = service;
    }


}
