/*
 * Runs the accept-call action as a coroutine body. It makes sure the receiver's socket is
 * connected, then asks the receiver's call manager to answer. It hands over a launcher that opens
 * the call screen with this call's id, user id and duration, and a type-0 mapper that logs a
 * failure message. Any exception is logged, and the coroutine still finishes with Unit.
 */
package app.call;

import android.content.Context;
import android.util.Log;

import com.dravinex.camera.fcm.CallActionReceiver;

import kotlin.coroutines.Continuation;

import kotlin.ResultKt;

import kotlin.coroutines.jvm.internal.SuspendLambda;


import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class AnswerCallCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final CallActionReceiver receiver;
    public final Context context;
    public final String callId;
    public final int userId;
    public final int durationMinutes;

    public AnswerCallCoroutine(CallActionReceiver receiver, Context context, String callId, int userId, int durationMinutes, Continuation completion) {
        super(2, completion);
        this.receiver = receiver;
        this.context = context;
        this.callId = callId;
        this.userId = userId;
        this.durationMinutes = durationMinutes;
    }

    @Override
    public final Continuation create(Object receiver, Continuation completion) {
        // The new instance carries the same receiver, context and call data but is bound to the
        // new completion, so each start runs on its own continuation.
        return new AnswerCallCoroutine(this.receiver, this.context, this.callId, this.userId, this.durationMinutes, completion);
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        // The scope argument is only cast, never stored. The value invokeSuspend returns is
        // dropped, and Unit is returned instead.
        AnswerCallCoroutine instance = (AnswerCallCoroutine) create((CoroutineScope) receiver, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        instance.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the resumed value holds a failure, so no call work starts in that case.
        ResultKt.throwOnFailure(result);

        Context ctx = this.context;
        CallActionReceiver receiver = this.receiver;

        try {
            // Connect to socket before answering
            receiver.socketManager.connectIfNeeded(ctx);

            receiver.callManager.answerCall(
                    new IncomingCallLauncher(ctx, this.callId, this.userId, this.durationMinutes),
                    new CallResultMapper(0)
            );
        } catch (Exception e) {
            // Error handling
            Log.e("CallActionReceiver", "Error accepting call: " + e.getMessage(), e);
        }
        return Unit.INSTANCE;
    }
}
