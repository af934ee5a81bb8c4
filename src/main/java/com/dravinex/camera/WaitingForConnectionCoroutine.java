package com.dravinex.camera;

import continuation.Continuation;
import coroutines.CoroutineLauncher;
import coroutines.CoroutineScope;
import functions.BinaryFunction;
import kotlin.Unit;
import results.ResultUtils;
import suspend.SuspendLambda;

/**
 * Coroutine body that starts the waiting screen's call-state and session-id collectors in the
 * scope it is created with.
 */
public final class WaitingForConnectionCoroutine extends SuspendLambda implements BinaryFunction {
    public Object scope;
    public final WaitingForConnectionFragment fragment;

    public WaitingForConnectionCoroutine(WaitingForConnectionFragment fragment, Continuation continuation) {
        super(continuation);
        this.fragment = fragment;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        WaitingForConnectionCoroutine waitingForConnectionCoroutine = new WaitingForConnectionCoroutine(this.fragment, continuation);
        // The receiver scope is stored so invokeSuspend can launch children into it.
        waitingForConnectionCoroutine.scope = scope;
        return waitingForConnectionCoroutine;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        WaitingForConnectionCoroutine waitingForConnectionCoroutine = (WaitingForConnectionCoroutine) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        // The body only launches children and never suspends, so Unit is returned directly.
        waitingForConnectionCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows when resumed with a failure, before either collector starts.
        ResultUtils.throwOnFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        // Starts both collectors in the same scope
        CoroutineLauncher.launch(coroutineScope, null, new CollectCallStateCoroutine(this.fragment, null), 3);
        CoroutineLauncher.launch(coroutineScope, null, new CollectSessionIdCoroutine(this.fragment, null), 3);
        return Unit.INSTANCE;
    }
}
