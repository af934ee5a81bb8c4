/*
 * Suspend lambda for the waiting-for-connection screen that starts two child coroutines in the
 * scope it runs in. One collects call state and the other collects the session id, both for the
 * same fragment. The launches return at once, so invokeSuspend finishes immediately while the
 * collectors keep running until the scope is cancelled.
 */
package com.dravinex.camera;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

public final class WaitingForConnectionCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final WaitingForConnectionFragment fragment;

    public WaitingForConnectionCoroutine(WaitingForConnectionFragment fragment, Continuation continuation) {
        super(2, continuation);
        this.fragment = fragment;
    }

    @Override
    public final Continuation create(Object scope, Continuation<?> continuation) {
        WaitingForConnectionCoroutine waitingForConnectionCoroutine = new WaitingForConnectionCoroutine(this.fragment, continuation);
        waitingForConnectionCoroutine.scope = scope;
        return waitingForConnectionCoroutine;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // invoke builds that copy and runs its body synchronously; because the body only launches
        // and returns, Unit is the result.
        WaitingForConnectionCoroutine waitingForConnectionCoroutine = (WaitingForConnectionCoroutine) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        waitingForConnectionCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resume result is rethrown here before either collector starts.
        ResultKt.throwOnFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        // Starts both collectors in the same scope
        WaitingForConnectionFragment fragment = this.fragment;
        BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> CollectCallStateCoroutineKt.collectCallStateCoroutine(fragment, continuation));
        BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> CollectSessionIdCoroutineKt.collectSessionIdCoroutine(fragment, continuation));
        return Unit.INSTANCE;
    }
}
