package com.dravinex.camera;

import app.update.UpdateFeatures;
import app.update.UpdateManager;

import android.content.DialogInterface;
import android.widget.Toast;

import com.cameranewvision.R;

import coroutines.CoroutineLauncher;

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
        // With no update manager the tap does nothing and shows no toast.
        if (updateManager == null) {
            return;
        }
        // The toast is shown before the download coroutine starts, so feedback does not wait on
        // the download.
        Toast.makeText(activity, activity.getString(R.string.update_downloading), Toast.LENGTH_SHORT).show();
        CoroutineLauncher.launch(androidx.lifecycle.d0_2.b(activity), null,
                new UpdateDownloadCoroutine(updateManager, activity, this.updateFeatures, null), 3);
    }
}
