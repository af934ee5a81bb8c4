/*
 * A function object whose behaviour is fixed by the type passed to its constructor. Some types log
 * an error text and some ignore their argument. Others format a map entry or publisher as
 * "id(label)", one returns a random number, and any other type filters a coroutine context element
 * down to a dispatcher.
 */
package app.call;

import android.util.Log;

import kotlin.coroutines.CoroutineContext;

import com.dravinex.camera.webrtc.Publisher;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.random.Random;

import kotlinx.coroutines.CoroutineDispatcher;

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
                // There is no null check here, so a null message is concatenated and logged as the
                // text null.
                String it = (String) argument;
                Log.e("CallActionReceiver", "Failed to answer call: " + it);
                return Unit.INSTANCE;
            }
            case 1: {
                String it = (String) argument;
                // Throws a NullPointerException naming the error parameter if the argument is
                // null, before anything is logged.
                Intrinsics.checkNotNullParameter(it, "error");
                Log.e("CallListenerService", "❌ Failed to register service as volunteer: ".concat(it));
                return Unit.INSTANCE;
            }
            case 2: {
                // The default onError of requestCall ignores the message.
                return Unit.INSTANCE;
            }
            case 3: {
                // The default onError of answerCall ignores the message.
                return Unit.INSTANCE;
            }
            case 4: {
                Map.Entry it = (Map.Entry) argument;
                // For an entry with key "a" and value 1, this yields "a(1)".
                return it.getKey() + "(" + it.getValue() + ")";
            }
            case 5: {
                Publisher it = (Publisher) argument;
                // A publisher with id 7 and no display name gives "7(unknown)".
                return it.getId() + "(" + (it.getDisplay() != null ? it.getDisplay() : "unknown") + ")";
            }
            case 6: {
                Publisher it = (Publisher) argument;
                return it.getId() + "(" + (it.getDisplay() != null ? it.getDisplay() : "unknown") + ")";
            }
            case 7: {
                Object it = argument;
                Intrinsics.checkNotNullParameter(it, "it");
                // The argument is only checked for null and does not affect the result. For
                // example, a random int of 3 gives 65539.
                Integer uniqueId = Random.Default.nextInt() + 65536;
                return uniqueId;
            }
            default: {
                // Any type other than 0 to 7 lands here, so the argument must be a coroutine
                // context element or the cast throws.
                CoroutineContext.Element it = (CoroutineContext.Element) argument;
                // Any other type returns the element only when it is a CoroutineDispatcher,
                // otherwise null.
                return it instanceof CoroutineDispatcher ? (CoroutineDispatcher) it : null;
            }
        }
    }
}
