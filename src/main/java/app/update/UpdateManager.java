package app.update;

import runnables.DelayedRunnable;
import runnables.PendingRunnable;

import ice.PrefsManager;

import collections.CollectionUtils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.android.gms.internal.measurement.b2_2;
import com.dravinex.camera.MainActivity;
import com.dravinex.camera.call.CallManager;
import com.dravinex.camera.call.CallState;
import com.dravinex.camera.models.UserRole;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import paths.FileRootMapping;

import services.CallServiceControl;

import strings.StringFormatter;

import text.StringConversions;
import text.StringUtils;

import events.CallEventListener;

public final class UpdateManager implements CallEventListener {
    public final MainActivity activity;

    public static final ArrayList parseVersionParts(String version) {
        Iterable parts = (Iterable) StringUtils.split(version, new char[]{'.', '-', '_'});
        ArrayList numbers = new ArrayList(CollectionUtils.collectionSizeOrDefault(parts));
        for (String part : (Iterable<String>) parts) {
            int length = part.length();
            int number = 0;
            // Keep only the leading digits of each part
            for (int index = 0; index < length; index++) {
                if (!Character.isDigit(part.charAt(index))) {
                    part = part.substring(0, index);
                    break;
                }
            }
            Integer parsed = StringConversions.toIntOrNull(part);
            if (parsed != null) {
                number = parsed;
            }
            numbers.add(Integer.valueOf(number));
        }
        return numbers;
    }

    @Override
    public void onEvent(Object obj) {
        CallState callState = (CallState) obj;
        MainActivity mainActivity = this.activity;
        String logTag = mainActivity.logTag;
        if (callState instanceof CallState.Success) {
            CallManager callManager = mainActivity.callManager;
            if (callManager.wasCallEndedLocally()) {
                Log.d(logTag, "Call ended locally, skipping navigation (already handled)");
                return;
            }
            PrefsManager prefsManager = mainActivity.prefsManager;
            String endedBy = prefsManager.getUserRole() == UserRole.VOLUNTEER ? "user" : "volunteer";
            Log.d(logTag, "Call ended remotely by " + endedBy + ", navigating back");
            try {
                CallServiceControl.stop(mainActivity);
                Log.d(logTag, "Foreground service stopped");
            } catch (Exception e) {
                b2_2.l("Error stopping foreground service: ", e.getMessage(), logTag);
            }
            mainActivity.runOnUiThread(new PendingRunnable(mainActivity, 15, endedBy));
            return;
        }
        if (callState instanceof CallState.Idle) {
            PrefsManager prefsManager2 = mainActivity.prefsManager;
            if (prefsManager2.getUserRole() == UserRole.VOLUNTEER) {
                CallManager callManager2 = mainActivity.callManager;
                if (!callManager2.wasCallEndedLocally()) {
                    Log.d(logTag, "Call cancelled remotely, navigating to dashboard");
                    try {
                        CallServiceControl.stop(mainActivity);
                        Log.d(logTag, "Foreground service stopped");
                    } catch (Exception e3) {
                        b2_2.l("Error stopping foreground service: ", e3.getMessage(), logTag);
                    }
                    mainActivity.runOnUiThread(new DelayedRunnable(19, mainActivity));
                    return;
                }
            }
            CallManager callManager3 = mainActivity.callManager;
            if (callManager3.wasCallEndedLocally()) {
                Log.d(logTag, "Call cancelled locally, skipping navigation (already handled)");
            }
        }
    }

    public UpdateManager(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public static final void installApk(UpdateManager updateManager, Context context, File file) {
        String canonicalPath;
        if (!file.exists()) {
            b2_2.l("installApk: file not found ", file.getAbsolutePath(), "AutoUpdater");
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
            b2_2.m("installApk: failed to read APK info: ", e.getMessage(), "AutoUpdater", e);
        }
        FileRootMapping rootMapping = FileProvider.c(context, context.getPackageName() + ".fileprovider");
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e3) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        // Pick the most specific configured root that contains the file
        Map.Entry entry = null;
        for (Map.Entry candidate : (Set<Map.Entry>) rootMapping.roots.entrySet()) {
            String path = ((File) candidate.getValue()).getPath();
            if (FileProvider.a(canonicalPath).startsWith(FileProvider.a(path) + '/') && (entry == null || path.length() > ((File) entry.getValue()).getPath().length())) {
                entry = candidate;
            }
        }
        if (entry == null) {
            throw new IllegalArgumentException(StringFormatter.concat("Failed to find configured root that contains ", canonicalPath));
        }
        String rootPath = ((File) entry.getValue()).getPath();
        String relativePath = rootPath.endsWith("/") ? canonicalPath.substring(rootPath.length()) : canonicalPath.substring(rootPath.length() + 1);
        String encodedPath = Uri.encode((String) entry.getKey()) + "/" + Uri.encode(relativePath, "/");
        Uri uri = new Uri.Builder().scheme("content").authority(rootMapping.authority).encodedPath(encodedPath).build();
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK | FLAG_GRANT_READ_URI_PERMISSION
        intent.addFlags(268435457);
        context.startActivity(intent);
    }
}
