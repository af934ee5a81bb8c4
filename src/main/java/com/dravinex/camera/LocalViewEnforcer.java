package com.dravinex.camera;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.dravinex.camera.models.UserRole;
import ice.PreferencesManager;

/**
 * Watchdog that re-posts itself every 1000 ms and keeps the local preview's visibility in line
 * with the user's role and bidirectional-video setting.
 */
public final class LocalViewEnforcer implements Runnable {
    public final PhoneCameraFragment fragment;

    public LocalViewEnforcer(PhoneCameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // This check still re-posts, so the watchdog resumes once the fragment is attached and its
        // binding exists again.
        if (!fragment.isAdded() || fragment.binding == null) {
            handlerContinue(fragment);
            return;
        }

        Context ctx = fragment.requireContext();
        PreferencesManager prefs = PreferencesManager.Companion.getInstance(ctx);
        // Non-volunteers always see the local view. Volunteers see it only with bidirectional video on.
        boolean allow = prefs.getRole() != UserRole.VOLUNTEER || prefs.isVolunteerBidirectionalEnabled();
        // Visibility changes only when it differs from the wanted state, so nothing is logged or
        // reapplied on a steady tick.
        if (allow && fragment.binding.localVideoView.getVisibility() != View.VISIBLE) {
            Log.d(fragment.TAG, "Local view invisible, forcing visibility");
            fragment.binding.localVideoView.setVisibility(View.VISIBLE);
            fragment.binding.localVideoView.setZOrderMediaOverlay(true);
        } else if (!allow && fragment.binding.localVideoView.getVisibility() == View.VISIBLE) {
            Log.d(fragment.TAG, "Bidirectional disabled, hiding local view");
            fragment.binding.localVideoView.setVisibility(View.GONE);
        }

        // Always continue watchdog
        handlerContinue(fragment);
    }

    private void handlerContinue(PhoneCameraFragment f) {
        f.handler.postDelayed(this, 1000);
    }
}
