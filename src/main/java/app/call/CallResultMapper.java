package app.call;

import android.util.Log;

import coroutine.ContextElement;

import com.google.android.gms.internal.measurement.b2_2;
import com.dravinex.camera.call.CallManager;
import com.dravinex.camera.service.CallListenerService;
import com.dravinex.camera.webrtc.JanusClient;
import com.dravinex.camera.webrtc.PublisherInfo;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import checks.KotlinIntrinsics;

import random.RandomSource;

import scope.SessionDescription2;

/**
 * One class serves several one-argument callbacks; type selects the branch, and the argument must
 * match that branch's cast or a ClassCastException is thrown.
 */
public final class CallResultMapper implements Function1 {
    public final int type;

    public CallResultMapper(int type) {
        this.type = type;
    }

    @Override
    public final Object invoke(Object argument) {
        // Switch based on the lambda's constructor ID
        switch (this.type) {
            case 0: {
                String it = (String) argument;
                b2_2.l("Failed to answer call: ", it, "CallActionReceiver");
                return Unit.INSTANCE;
            }
            case 1: {
                String it = (String) argument;
                int tag = CallListenerService.DEFAULT_STATE;
                KotlinIntrinsics.checkNotNull(it, "error");
                Log.e("CallListenerService", "❌ Failed to register service as volunteer: ".concat(it));
                return Unit.INSTANCE;
            }
            case 2: {
                String it = (String) argument;
                return CallManager.ignoreRequestMessage(it);
            }
            case 3: {
                String it = (String) argument;
                return CallManager.ignoreAnswerMessage(it);
            }
            case 4: {
                Map.Entry it = (Map.Entry) argument;
                return JanusClient.JanusSocketListener.formatEntry(it);
            }
            case 5: {
                PublisherInfo it = (PublisherInfo) argument;
                return JanusClient.JanusSocketListener.formatPublisherSummary(it);
            }
            case 6: {
                PublisherInfo it = (PublisherInfo) argument;
                return JanusClient.JanusSocketListener.formatPublisher(it);
            }
            case 7: {
                Object it = argument;
                KotlinIntrinsics.checkNotNull(it, "it");
                // The 65536 offset is added to whatever the random source returns; int addition
                // wraps on overflow.
                Integer uniqueId = RandomSource.shared.nextInt() + 65536;
                return uniqueId;
            }
            default: {
                ContextElement it = (ContextElement) argument;
                // Any other type returns the element only when it is a SessionDescription2,
                // otherwise null.
                return it instanceof SessionDescription2 ? (SessionDescription2) it : null;
            }
        }
    }
}
