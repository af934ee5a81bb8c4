package com.dravinex.camera;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Defers navigateToCamera with a fixed caller flag, for example until permissions are granted.
 */
public final class MainActivityToggleAction implements Function0 {
    public final MainActivity activity;
    public final boolean isCaller;

    public MainActivityToggleAction(MainActivity activity, boolean isCaller) {
        this.activity = activity;
        this.isCaller = isCaller;
    }

    @Override
    public final Object invoke() {
        this.activity.navigateToCamera(this.isCaller);
        return Unit.INSTANCE;
    }
}
