/*
 * Serves MainActivity as two callbacks: one for the result of a multiple-permission request and
 * one for the completion of an FCM token fetch. The permission path runs the pending camera
 * navigation only when every requested permission was granted. The token path uploads the token in
 * a lifecycle-bound coroutine, but only for a logged-in volunteer who has a stored auth token.
 */
package com.dravinex.camera;

import android.util.Log;

import androidx.activity.result.ActivityResultCallback;

import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class MainActivityPermissionHandler implements OnCompleteListener, ActivityResultCallback {
    public final MainActivity activity;

    public MainActivityPermissionHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object obj) {
        MainActivity activity = this.activity;
        String tag = activity.logTag;
        Map permissions = (Map) obj;
        Set entries = permissions.entrySet();
        // An empty result map counts as all granted, so the pending callback still runs; the first
        // false value stops the scan and reports denial.
        if (!entries.isEmpty()) {
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                if (!(Boolean) ((Map.Entry) iterator.next()).getValue()) {
                    Log.e(tag, "Permissions denied");
                    activity.onPermissionsDenied();
                    return;
                }
            }
        }
        Log.d(tag, "All permissions granted");
        // The pending callback is cleared after it runs, so a later grant cannot run it twice; on
        // denial it is left as it was.
        NavigateToCameraAction callback = activity.pendingPermissionCallback;
        if (callback != null) {
            callback.invoke();
        }
        activity.pendingPermissionCallback = null;
    }

    @Override
    public void onComplete(Task task) {
        MainActivity activity = this.activity;
        String tag = activity.logTag;
        if (task.isSuccessful()) {
            String token = (String) task.getResult();
            Log.d(tag, "FCM token received");
            if (activity.prefsManager.isLoggedIn()) {
                String authToken = activity.prefsManager.getAuthToken();
                if (authToken != null && authToken.length() != 0) {
                    if (activity.prefsManager.getPrefs().getBoolean("is_volunteer", false)) {
                        // The upload runs in the activity's lifecycle scope, so it is cancelled if
                        // the activity is destroyed.
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                                (scope, continuation) -> new UploadFcmToken(activity, token).invoke(continuation));
                        return;
                    }
                }
            }
            // Reached for a logged-out user, a null or empty auth token, or a false is_volunteer
            // flag.
            Log.d(tag, "User not logged in as volunteer, FCM token upload skipped");
            return;
        }
        Log.e(tag, "Failed to get FCM token", task.getException());
    }
}
