/*
 * Dialog click handler for an app update. It shows a downloading toast, then starts a coroutine in
 * the activity's lifecycle scope that downloads the update described by updateFeatures through the
 * activity's UpdateManager. The clicked button index is not read.
 */
package com.dravinex.camera;

import app.update.UpdateFeatures;
import app.update.UpdateManager;

import android.content.DialogInterface;
import android.widget.Toast;

import com.cameranewvision.R;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final UpdateFeatures updateFeatures;

    public UpdateDialogClickListener(MainActivity activity, UpdateFeatures updateFeatures) {
        this.activity = activity;
        this.updateFeatures = updateFeatures;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity activity = this.activity;
        UpdateManager updateManager = activity.updateManager;
        // Without an UpdateManager the click does nothing at all, not even the toast.
        if (updateManager == null) {
            return;
        }
        Toast.makeText(activity, activity.getString(R.string.update_downloading), Toast.LENGTH_SHORT).show();
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> new DownloadAppUpdate(updateManager, activity, this.updateFeatures).invoke(continuation));
    }
}
