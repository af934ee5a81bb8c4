/*
 * Suspend lambda that, when run, hands a fixed integer to a MainActivityCallback and completes
 * with Unit. create copies the callback and value into a fresh instance bound to the given
 * continuation, and invoke builds that copy and runs its body at once, returning Unit whatever the
 * body returns.
 */
package app.update;

import com.dravinex.camera.MainActivityCallback;

import kotlin.coroutines.Continuation;


import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

public final class IntegerCallbackLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivityCallback callback;
    public final int value;

    public IntegerCallbackLambda(MainActivityCallback mainActivityCallback, int value, Continuation continuation) {
        // The arity 2 given to the superclass matches the two-argument Function2 shape that invoke
        // implements.
        super(2, continuation);
        this.callback = mainActivityCallback;
        this.value = value;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new IntegerCallbackLambda(this.callback, this.value, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        IntegerCallbackLambda integerCallbackLambda = (IntegerCallbackLambda) create(obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        integerCallbackLambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the coroutine was resumed with a failure result, so the callback runs only
        // on a normal start.
        ResultKt.throwOnFailure(obj);
        Integer boxedValue = new Integer(this.value);
        this.callback.invoke(boxedValue);
        return Unit.INSTANCE;
    }
}
