package com.dravinex.camera;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Defers navigateToCamera with a fixed camera choice, for example until permissions are granted.
 */
public final class NavigateToCameraAction implements Function0 {
    public final MainActivity activity;
    public final boolean useUsbCamera;

    public NavigateToCameraAction(MainActivity activity, boolean useUsbCamera) {
        this.activity = activity;
        this.useUsbCamera = useUsbCamera;
    }

    @Override
    public final Object invoke() {
        this.activity.navigateToCamera(this.useUsbCamera);
        return Unit.INSTANCE;
    }
}
