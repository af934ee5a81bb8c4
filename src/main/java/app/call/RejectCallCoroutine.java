package app.call;

import android.content.Context;
import android.util.Log;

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
 * Coroutine body for declining a call; it never suspends, and any Exception is logged rather than
 * propagated.
 */
public final class RejectCallCoroutine extends SuspendLambda implements BinaryFunction {
    public final CallActionReceiver receiver;
    public final Context context;

    public RejectCallCoroutine(CallActionReceiver receiver, Context context, Completion completion) {
        this.receiver = receiver;
        this.context = context;
        super(completion);
    }

    @Override
    public final Completion create(Object receiver, Completion completion) {
        return new RejectCallCoroutine(this.receiver, this.context, completion);
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        // Builds a copy bound to the given completion and runs it once; the body's return value is
        // discarded and Unit is returned.
        RejectCallCoroutine instance = (RejectCallCoroutine) create((CoroutineScope) receiver, (Completion) completion);
        Unit unit = Unit.INSTANCE;
        instance.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        SuspendMarker coroutineSuspended = SuspendMarker.COROUTINE_SUSPENDED;
        ResultChecks.throwIfFailure(result);

        CallActionReceiver receiver = this.receiver;
        Context ctx = this.context;

        try {
            // Ensure socket is connected before rejecting
            receiver.socketManager.connectIfNeeded(ctx);

            // Reject the call
            receiver.callManager.rejectCall();
            // Reached only when both connectIfNeeded and rejectCall returned without throwing.
            Log.d("CallActionReceiver", "Call rejected successfully");
        } catch (Exception e) {
            // Error handling
            b2_2.m("Error rejecting call: ", e.getMessage(), "CallActionReceiver", e);
        }
        return Unit.INSTANCE;
    }
}
