/*
 * Suspend lambda for the volunteer dashboard. When run in a coroutine scope, it starts two child
 * coroutines there: one logs call state changes and one observes the socket connection. create
 * copies the lambda with the scope bound, and invoke runs that copy's body right away.
 * invokeSuspend does the launches and returns without waiting, so the children live as long as the
 * scope does.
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

public final class VolunteerDashboardCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final VolunteerDashboardFragment fragment;

    public VolunteerDashboardCoroutine(VolunteerDashboardFragment fragment, Continuation continuation) {
        // Arity 2 matches the (scope, continuation) pair that launch passes in.
        super(2, continuation);
        this.fragment = fragment;
    }

    @Override
    public final Continuation create(Object scope, Continuation<?> continuation) {
        VolunteerDashboardCoroutine volunteerDashboardCoroutine = new VolunteerDashboardCoroutine(this.fragment, continuation);
        volunteerDashboardCoroutine.scope = scope;
        return volunteerDashboardCoroutine;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        VolunteerDashboardCoroutine volunteerDashboardCoroutine = (VolunteerDashboardCoroutine) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        // The body never suspends, so its return value is discarded and Unit is returned directly.
        volunteerDashboardCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the lambda was resumed with a failure, before any collector is started.
        ResultKt.throwOnFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        // Starts both collectors in the same scope
        VolunteerDashboardFragment fragment = this.fragment;
        BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> AwaitVolunteerCallStateCoroutineKt.logVolunteerCallState(fragment, continuation));
        BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> ObserveSocketConnectionCoroutineKt.observeSocketConnection(fragment, continuation));
        return Unit.INSTANCE;
    }
}
