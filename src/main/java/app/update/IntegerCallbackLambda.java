package app.update;

import com.dravinex.camera.MainActivityCallback;

import coroutines.Continuation;

import coroutinestate.CoroutineSingletons;

import lambdas.SuspendLambda;

import kotlin.Unit;

import functions.BinaryFunction;

import results.ResultUtils;

public final class IntegerCallbackLambda extends SuspendLambda implements BinaryFunction {
    public final MainActivityCallback callback;
    public final int value;

    public IntegerCallbackLambda(MainActivityCallback mainActivityCallback, int value, Continuation continuation) {
        super(continuation);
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
        Unit unit = Unit.a;
        integerCallbackLambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultUtils.throwOnFailure(obj);
        Integer boxedValue = new Integer(this.value);
        this.callback.invoke(boxedValue);
        return Unit.a;
    }
}
