/*
 * Adapts a four-integer incoming-call callback into a Kotlin Function4 that routes the call by
 * kind. Kind 0 logs it and hands it to IncomingCallHandler for a CallListenerService. Any other
 * kind passes it to a CallManager's handleIncomingPush.
 */
package call;

import android.util.Log;

import com.dravinex.camera.call.CallManager;
import com.dravinex.camera.call.IncomingCallHandler;
import com.dravinex.camera.service.CallListenerService;

import kotlin.Unit;

import kotlin.jvm.functions.Function4;

public final class IncomingCallRelay implements Function4<Integer, Integer, Integer, Integer, Unit> {
    public final int kind;
    public final Object target;

    @Override
    public final Unit invoke(Integer sessionId, Integer attemptId, Integer userId, Integer duration) {
        switch (this.kind) {
            case 0:
                CallListenerService service = (CallListenerService) this.target;
                // Unboxing each Integer throws NullPointerException if a null argument arrives.
                int session = sessionId;
                int attempt = attemptId;
                int user = userId;
                int callDuration = duration;
                Log.d("CallListenerService", "📞 SERVICE onIncomingCall: sessionId=" + session + ", attemptId=" + attempt + ", userId=" + user + ", duration=" + callDuration);

                // Use centralized incoming call handler
                IncomingCallHandler.INSTANCE.handleIncomingCall(
                        service,
                        String.valueOf(session),
                        user,
                        callDuration,
                        "Socket.IO-Service"
                );
                return Unit.INSTANCE;

            // CallManager receives attemptId last, after duration, which is not the order the
            // callback gets them in.
            default:
                // The same state update as CallManager's own call:incoming listener: the session id
                // becomes the call id.
                ((CallManager) this.target).handleIncomingPush(String.valueOf(sessionId), userId, duration, attemptId);
                return Unit.INSTANCE;
        }
    }


    public IncomingCallRelay(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }


}
