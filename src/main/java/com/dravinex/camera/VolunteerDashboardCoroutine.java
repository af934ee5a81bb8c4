package com.dravinex.camera;

import continuation.Continuation;
import coroutines.CoroutineLauncher;
import coroutines.CoroutineScope;
import functions.BinaryFunction;
import kotlin.Unit;
import results.ResultUtils;
import suspend.SuspendLambda;

/**
 * Coroutine body that starts the dashboard's call-state and socket-connection collectors in the
 * scope it is created with.
 */
public final class VolunteerDashboardCoroutine extends SuspendLambda implements BinaryFunction {
    public Object scope;
    public final VolunteerDashboardFragment fragment;

    public VolunteerDashboardCoroutine(VolunteerDashboardFragment fragment, Continuation continuation) {
        super(continuation);
        this.fragment = fragment;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        VolunteerDashboardCoroutine volunteerDashboardCoroutine = new VolunteerDashboardCoroutine(this.fragment, continuation);
        // The receiver scope is stored so invokeSuspend can launch children into it.
        volunteerDashboardCoroutine.scope = scope;
        return volunteerDashboardCoroutine;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        VolunteerDashboardCoroutine volunteerDashboardCoroutine = (VolunteerDashboardCoroutine) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        // The body only launches children and never suspends, so Unit is returned directly.
        volunteerDashboardCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows when resumed with a failure, before anything is launched.
        ResultUtils.throwOnFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        // Starts both collectors in the same scope
        CoroutineLauncher.launch(coroutineScope, null, new AwaitVolunteerCallStateCoroutine(this.fragment, null), 3);
        CoroutineLauncher.launch(coroutineScope, null, new ObserveSocketConnectionCoroutine(this.fragment, null), 3);
        return Unit.INSTANCE;
    }
}
