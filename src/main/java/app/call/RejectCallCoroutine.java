/*
 * Runs the reject-call action as a coroutine body. It connects the receiver's socket if needed,
 * then tells the receiver's call manager to reject the call. Any exception from either step is
 * logged instead of thrown, and the coroutine always ends with Unit.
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

public final class RejectCallCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final CallActionReceiver receiver;
    public final Context context;

    public RejectCallCoroutine(CallActionReceiver receiver, Context context, Continuation completion) {
        super(2, completion);
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    public final Continuation create(Object receiver, Continuation completion) {
        // The new instance keeps the captured receiver and context, binding only the new
        // completion.
        return new RejectCallCoroutine(this.receiver, this.context, completion);
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        // The cast only checks the scope type. The value invokeSuspend returns is discarded, and
        // Unit is returned.
        RejectCallCoroutine instance = (RejectCallCoroutine) create((CoroutineScope) receiver, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        instance.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);

        CallActionReceiver receiver = this.receiver;
        Context ctx = this.context;

        try {
            // Ensure socket is connected before rejecting
            receiver.socketManager.connectIfNeeded(ctx);

            // Reject the call
            receiver.callManager.rejectCall();
            // Reached only when neither the connect nor the reject call threw, so this line marks
            // success.
            Log.d("CallActionReceiver", "Call rejected successfully");
        } catch (Exception e) {
            // Error handling
            Log.e("CallActionReceiver", "Error rejecting call: " + e.getMessage(), e);
        }
        return Unit.INSTANCE;
    }
}
