package app.call;

import android.content.Context;

import com.google.android.gms.internal.measurement.b2_2;
import com.dravinex.camera.fcm.CallActionReceiver;

import coroutine.Completion;

import results.ResultChecks;

import suspend.SuspendLambda;

import suspension.SuspendMarker;

import kotlin.Unit;

import functions.BinaryFunction;

import scope.CoroutineScope;

/**
 * Coroutine body for accepting a call: it connects the socket, then answers. On success the call
 * screen opens; on failure the message is logged.
 */
public final class AnswerCallCoroutine extends SuspendLambda implements BinaryFunction {
    public final CallActionReceiver receiver;
    public final Context context;
    public final String callId;
    public final int userId;
    public final int durationMinutes;

    public AnswerCallCoroutine(CallActionReceiver receiver, Context context, String callId, int userId, int durationMinutes, Completion completion) {
        this.receiver = receiver;
        this.context = context;
        this.callId = callId;
        this.userId = userId;
        this.durationMinutes = durationMinutes;
        super(completion);
    }

    @Override
    public final Completion create(Object receiver, Completion completion) {
        return new AnswerCallCoroutine(this.receiver, this.context, this.callId, this.userId, this.durationMinutes, completion);
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        // Builds a copy bound to the given completion and runs its body once; the body never
        // suspends, so it finishes before invoke returns.
        AnswerCallCoroutine instance = (AnswerCallCoroutine) create((CoroutineScope) receiver, (Completion) completion);
        Unit unit = Unit.INSTANCE;
        instance.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        SuspendMarker coroutineSuspended = SuspendMarker.COROUTINE_SUSPENDED;
        // Rethrows a failed resume result before any socket or call work starts.
        ResultChecks.throwIfFailure(result);

        Context ctx = this.context;
        CallActionReceiver receiver = this.receiver;

        try {
            // Connect to socket before answering
            receiver.socketManager.connectIfNeeded(ctx);

            // Answer runs only after connectIfNeeded returns without throwing; CallResultMapper(0)
            // logs the failure text passed back.
            receiver.callManager.answerCall(
                    new IncomingCallLauncher(ctx, this.callId, this.userId, this.durationMinutes),
                    new CallResultMapper(0)
            );
        } catch (Exception e) {
            // Error handling
            b2_2.m("Error accepting call: ", e.getMessage(), "CallActionReceiver", e);
        }
        return Unit.INSTANCE;
    }
}
