/*
 * Coroutine body that starts the user dashboard's three long-running observers. create makes a
 * fresh instance holding the receiver scope, and invoke runs it at once. invokeSuspend launches
 * one child coroutine per flow (call state, call errors and socket connection status) and collects
 * each into a UserDashboardCallback with kind 0, 1 or 2. It returns without suspending, leaving
 * the children bound to the receiving scope.
 */
package com.dravinex.camera;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

// Starts the dashboard observers in the scope it is launched in
public final class UserDashboardInitCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * The receiver passed to create; invokeSuspend casts it to CoroutineScope.
     */
    public Object scope;
    public final UserDashboardFragment fragment;

    public UserDashboardInitCoroutine(UserDashboardFragment fragment, Continuation continuation) {
        // Arity 2: the receiver scope and the continuation.
        super(2, continuation);
        this.fragment = fragment;
    }

    @Override
    public final Continuation create(Object obj, Continuation<?> continuation) {
        UserDashboardInitCoroutine userDashboardInitCoroutine = new UserDashboardInitCoroutine(this.fragment, continuation);
        userDashboardInitCoroutine.scope = obj;
        return userDashboardInitCoroutine;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each invoke builds a new instance, so separate launches never share the scope field.
        return ((UserDashboardInitCoroutine) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the coroutine was resumed with a failure result.
        ResultKt.throwOnFailure(obj);
        CoroutineScope lifecycleScope = (CoroutineScope) this.scope;
        UserDashboardFragment fragment = this.fragment;
        // Each flow gets its own launch because collect suspends for as long as the flow keeps
        // emitting, which would block any collector placed after it.
        BuildersKt.launch(lifecycleScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> fragment.getCallManager().getCallState().collect(new UserDashboardCallback(fragment, 0), continuation));
        BuildersKt.launch(lifecycleScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> fragment.getCallManager().getError().collect(new UserDashboardCallback(fragment, 1), continuation));
        BuildersKt.launch(lifecycleScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> fragment.getSocketManager().isConnectedFlow().collect(new UserDashboardCallback(fragment, 2), continuation));
        return Unit.INSTANCE;
    }
}
