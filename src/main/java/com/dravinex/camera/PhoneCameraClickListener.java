package com.dravinex.camera;

import android.view.View;

/**
 * Actions 0 to 2 pick their own handler. Any other value runs the tertiary regular-mode click.
 */
public final class PhoneCameraClickListener implements View.OnClickListener {
    public final int action;
    public final PhoneCameraFragment fragment;

    public PhoneCameraClickListener(PhoneCameraFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                PhoneCameraFragment.onMinimalModeClick(this.fragment, view);
                return;
            case 1:
                PhoneCameraFragment.onRegularModePrimaryClick(this.fragment, view);
                return;
            case 2:
                PhoneCameraFragment.onRegularModeSecondaryClick(this.fragment, view);
                return;
            default:
                PhoneCameraFragment.onRegularModeTertiaryClick(this.fragment, view);
                return;
        }
    }
}
