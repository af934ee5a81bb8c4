/*
 * Single-argument callback for MainActivity whose meaning depends on the action code. Action 0
 * ignores its argument and opens the phone camera, 1 takes a duration in minutes and shows the
 * waiting screen, 2 takes a UserRole and passes it on, and any other value takes a download
 * percentage. The argument arrives as Object and is cast per branch, so each instance must be
 * wired to a source of the matching type.
 */
package com.dravinex.camera;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cameranewvision.R;
import com.dravinex.camera.models.UserRole;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MainActivityCallback implements Function1 {
    public final int action;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0:
                {
                    Log.d(activity.logTag, "Call accepted callback triggered, navigating to phone camera");
                    activity.navigateToCamera(false);
                    return unit;
                }
            case 1:
                {
                    int durationMinutes = (Integer) obj;
                    Log.d(activity.logTag, "MainActivity: Creating WaitingForConnectionFragment");
                    // The current fragment is cleared before the new waiting fragment is built;
                    // waitingFragment and currentFragment both end up pointing at it, so later
                    // calls can find it.
                    activity.clearCurrentFragment();
                    WaitingForConnectionFragment fragment = new WaitingForConnectionFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("duration_minutes", durationMinutes);
                    fragment.setArguments(bundle);
                    activity.waitingFragment = fragment;
                    // Cancelling from the waiting screen returns to the user dashboard through
                    // action 0, and a connected call opens the camera with flag true through
                    // action 1.
                    fragment.setOnCancelRequestListener(new MainActivityAction(activity, 0));
                    WaitingForConnectionFragment waitingFragment = activity.waitingFragment;
                    if (waitingFragment != null) {
                        waitingFragment.setOnCallConnectedListener(new MainActivityAction(activity, 1));
                    }
                    FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
                    FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                    transaction.replace(R.id.fragment_container, activity.waitingFragment);
                    // commitAllowingStateLoss lets the swap go through even after the activity's
                    // state has been saved; the change can then be lost if the activity is
                    // restored.
                    transaction.commitAllowingStateLoss();
                    activity.currentFragment = activity.waitingFragment;
                    return unit;
                }
            case 2:
                {
                    UserRole role = (UserRole) obj;
                    activity.onRoleSelected(role);
                    return unit;
                }
            default:
                {
                    int progress = (Integer) obj;
                    Log.d(activity.logTag, "Update download progress: " + progress + "%");
                    // Only exactly 100 shows the install toast; for example, 99 is only logged.
                    if (progress == 100) {
                        Toast.makeText(activity, activity.getString(R.string.update_download_complete_installing), Toast.LENGTH_SHORT).show();
                    }
                    return unit;
                }
        }
    }
}
