/*
 * Serves two roles around MainActivity: helpers for the self-update flow (splitting version
 * strings into numbers, launching the system installer for a downloaded APK) and a collector of
 * CallState values. When a call ends or is cancelled from the other side, it stops the foreground
 * service and switches screens on the UI thread; calls ended locally are left alone because their
 * navigation is handled elsewhere. The activity field is the shared link to prefsManager,
 * callManager and the screens.
 */
package app.update;

import ice.PreferencesManager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.dravinex.camera.CallForegroundService;
import com.dravinex.camera.MainActivity;
import com.dravinex.camera.MainActivityAction;
import com.dravinex.camera.call.CallManager;
import com.dravinex.camera.call.CallState;
import com.dravinex.camera.models.UserRole;

import java.io.File;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import kotlinx.coroutines.flow.FlowCollector;

public final class UpdateManager implements FlowCollector<CallState> {
    public final MainActivity activity;

    /**
     * Splits on '.', '-' and '_' and turns each part into its leading digits, so "2.10.3-beta"
     * gives [2, 10, 3, 0] and "1.4rc2" gives [1, 4]; empty or non-numeric parts, and digit runs
     * too large for an int, become 0.
     */
    public static final ArrayList parseVersionParts(String version) {
        Iterable parts = (Iterable) StringsKt.split(version, new char[]{'.', '-', '_'}, false, 0);
        ArrayList numbers = new ArrayList();
        for (String part : (Iterable<String>) parts) {
            int length = part.length();
            int number = 0;
            // Keep only the leading digits of each part
            for (int index = 0; index < length; index++) {
                if (!Character.isDigit(part.charAt(index))) {
                    // Truncates at the first non-digit, so a part starting with a letter becomes
                    // "" and parses as nothing.
                    part = part.substring(0, index);
                    break;
                }
            }
            Integer parsed = StringsKt.toIntOrNull(part);
            if (parsed != null) {
                number = parsed;
            }
            numbers.add(Integer.valueOf(number));
        }
        return numbers;
    }

    @Override
    public Object emit(CallState obj, Continuation<? super Unit> continuation) {
        CallState callState = obj;
        MainActivity mainActivity = this.activity;
        String logTag = mainActivity.logTag;
        if (callState instanceof CallState.Success) {
            CallManager callManager = mainActivity.callManager;
            if (callManager.wasCallEndedLocally()) {
                Log.d(logTag, "Call ended locally, skipping navigation (already handled)");
                return Unit.INSTANCE;
            }
            PreferencesManager prefsManager = mainActivity.prefsManager;
            // The label names the other party: a volunteer sees "user", any other role sees
            // "volunteer".
            String endedBy = prefsManager.getRole() == UserRole.VOLUNTEER ? "user" : "volunteer";
            Log.d(logTag, "Call ended remotely by " + endedBy + ", navigating back");
            // A failure to stop the service is only logged, so navigation still happens.
            try {
                CallForegroundService.stop(mainActivity);
                Log.d(logTag, "Foreground service stopped");
            } catch (Exception e) {
                Log.e(logTag, "Error stopping foreground service: " + e.getMessage());
            }
            // Screen changes are posted to the UI thread whatever thread the flow is collected on.
            mainActivity.runOnUiThread(() -> new MainActivityAction(mainActivity, 3).invoke());
            return Unit.INSTANCE;
        }
        if (callState instanceof CallState.Idle) {
            PreferencesManager prefsManager2 = mainActivity.prefsManager;
            if (prefsManager2.getRole() == UserRole.VOLUNTEER) {
                CallManager callManager2 = mainActivity.callManager;
                if (!callManager2.wasCallEndedLocally()) {
                    Log.d(logTag, "Call cancelled remotely, navigating to dashboard");
                    try {
                        CallForegroundService.stop(mainActivity);
                        Log.d(logTag, "Foreground service stopped");
                    } catch (Exception e3) {
                        Log.e(logTag, "Error stopping foreground service: " + e3.getMessage());
                    }
                    mainActivity.runOnUiThread(mainActivity::showVolunteerDashboard);
                    return Unit.INSTANCE;
                }
            }
            // Reached for non-volunteers or locally ended calls; in this branch it only logs and
            // does not navigate.
            CallManager callManager3 = mainActivity.callManager;
            if (callManager3.wasCallEndedLocally()) {
                Log.d(logTag, "Call cancelled locally, skipping navigation (already handled)");
            }
        }
        return Unit.INSTANCE;
    }

    public UpdateManager(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Does nothing but log if the file is missing; otherwise reading archive info is only for
     * logging, and its failure does not stop the install.
     */
    public final void installApk(Context context, File file) {
        if (!file.exists()) {
            Log.e("AutoUpdater", "installApk: file not found " + file.getAbsolutePath());
            return;
        }
        try {
            PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            if (packageArchiveInfo != null) {
                String versionName = packageArchiveInfo.versionName;
                int versionCode = packageArchiveInfo.versionCode;
                Log.d("AutoUpdater", "installApk: about to install file=" + file.getAbsolutePath() + ", versionName=" + versionName + ", versionCode=" + versionCode);
            } else {
                Log.w("AutoUpdater", "installApk: getPackageArchiveInfo returned null for file=" + file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e("AutoUpdater", "installApk: failed to read APK info: " + e.getMessage(), e);
        }
        // The authority must match the FileProvider declared for the app, and the file must lie
        // under that provider's configured paths or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-Activity context start the installer; the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
