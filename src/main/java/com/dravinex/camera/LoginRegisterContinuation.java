/*
 * Continuation that lets LoginFragment.registerAsVolunteer resume after a suspension. It stores
 * the resumed result and re-enters that method with itself, so the method can read result and
 * label to pick up where it stopped.
 */
package com.dravinex.camera;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LoginRegisterContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final LoginFragment fragment;

    public LoginRegisterContinuation(LoginFragment fragment, Continuation continuation) {
        super(continuation);
        this.fragment = fragment;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Marks the continuation as resumed
        this.label |= Integer.MIN_VALUE;
        return this.fragment.registerAsVolunteer(this);
    }
}
