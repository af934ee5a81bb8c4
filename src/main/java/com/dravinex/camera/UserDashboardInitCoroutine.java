package com.dravinex.camera;

import continuation.Resumable;
import coroutines.CoroutineLauncher;
import coroutines.LaunchScope;
import functions.BinaryFunction;
import kotlin.Unit;
import lambdas.SuspendBlock;
import results.ResultChecks;
import suspension.SuspendMarker;

// Starts the dashboard observers in the scope it is launched in
public final class UserDashboardInitCoroutine extends SuspendBlock implements BinaryFunction {
    /**
     * The receiver passed to create; invokeSuspend casts it to LaunchScope.
     */
    public Object scope;
    public final UserDashboardFragment fragment;

    public UserDashboardInitCoroutine(UserDashboardFragment fragment, Resumable continuation) {
        super(continuation);
        this.fragment = fragment;
    }

    @Override
    public final Resumable create(Object obj, Resumable continuation) {
        // A fresh instance per invocation, so two launches never share a scope.
        UserDashboardInitCoroutine userDashboardInitCoroutine = new UserDashboardInitCoroutine(this.fragment, continuation);
        userDashboardInitCoroutine.scope = obj;
        return userDashboardInitCoroutine;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((UserDashboardInitCoroutine) create(obj, (Resumable) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        SuspendMarker coroutineSingletons = SuspendMarker.COROUTINE_SUSPENDED;
        // A failed resume result is rethrown before any observer is started.
        ResultChecks.throwOnFailure(obj);
        LaunchScope lifecycleScope = (LaunchScope) this.scope;
        // Each observer runs in its own coroutine in the same scope, so one suspending while
        // collecting does not hold up the others. This block never suspends itself and returns at
        // once.
        CoroutineLauncher.launch(lifecycleScope, null, new CallStateObserver(this.fragment, null), 3);
        CoroutineLauncher.launch(lifecycleScope, null, new CallErrorObserver(this.fragment, null), 3);
        CoroutineLauncher.launch(lifecycleScope, null, new SocketConnectedObserver(this.fragment, null), 3);
        return Unit.INSTANCE;
    }
}
