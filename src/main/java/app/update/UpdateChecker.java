/*
 * Suspend lambda that fetches a JSON version manifest over HTTP and returns an UpdateFeatures when
 * the remote version is newer than the installed one, otherwise null. The installed version comes
 * from the package info of the activity held by UpdateManager, and both versions are split into
 * numeric parts by UpdateManager.parseVersionParts before a part-by-part comparison. Every failure
 * path (HTTP error, missing fields, parse or network exceptions) logs and yields null rather than
 * throwing.
 */
package app.update;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kotlin.coroutines.Continuation;


import kotlin.coroutines.jvm.internal.SuspendLambda;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;

import kotlin.jvm.functions.Function2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class UpdateChecker extends SuspendLambda implements Function2<Object, Object, Object> {
    public final UpdateManager updateManager;

    public UpdateChecker(UpdateManager updateManager, Continuation continuation) {
        super(2, continuation);
        this.updateManager = updateManager;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new UpdateChecker(this.updateManager, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Unlike a plain Unit-returning lambda, this hands back invokeSuspend's result, so callers
        // receive the UpdateFeatures or null directly.
        return ((UpdateChecker) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        try {
            // The URL can be overridden with the "update.url" system property; execute() is a
            // blocking call, so this body must run off the main thread.
            Response response = new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("update.url", "https://api.app.example/app-updates/version.json")).get().build()).execute();
            UpdateManager updateManager = this.updateManager;
            UpdateFeatures updateFeatures = null;
            try {
                if (!response.isSuccessful()) {
                    Log.e("AutoUpdater", "checkForUpdate failed: HTTP " + response.code());
                } else {
                    ResponseBody body = response.body();
                    String json;
                    // A missing or empty body leaves updateFeatures null, so the method returns
                    // null.
                    if (body != null && (json = body.string()) != null) {
                        JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);
                        JsonElement latestVersionElement = jsonObject.get("latest_version");
                        // A missing latest_version yields null and stops the check; a
                        // non-primitive value makes getAsString throw, which the outer catch turns
                        // into null.
                        String latestVersion = latestVersionElement != null ? latestVersionElement.getAsString() : null;
                        if (latestVersion != null) {
                            String language = Locale.getDefault().getLanguage();
                            Locale locale = Locale.getDefault();
                            // The language code is lowercased to form the localized key, e.g.
                            // language "en" gives "changelog-en"; when neither key holds a
                            // non-null value the changelog is the empty string.
                            String lowerCase = language.toLowerCase(locale);
                            String localizedKey = "changelog-".concat(lowerCase);
                            // Prefer the changelog for the device language, then the default one
                            String changelog = (!jsonObject.has(localizedKey) || jsonObject.get(localizedKey).isJsonNull()) ? (!jsonObject.has("changelog") || jsonObject.get("changelog").isJsonNull()) ? "" : jsonObject.get("changelog").getAsString() : jsonObject.get(localizedKey).getAsString();
                            JsonElement apkUrlElement = jsonObject.get("apk_url");
                            String apkUrl = apkUrlElement != null ? apkUrlElement.getAsString() : null;
                            // Without an apk_url no UpdateFeatures is built, even if the remote
                            // version is newer.
                            if (apkUrl != null) {
                                Context context = updateManager.activity;
                                String installedVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                                // A null versionName is parsed as "", which yields a single part
                                // 0, so any positive remote part counts as newer.
                                ArrayList installedParts = UpdateManager.parseVersionParts(installedVersion != null ? installedVersion : "");
                                ArrayList latestParts = UpdateManager.parseVersionParts(latestVersion);
                                int max = Math.max(installedParts.size(), latestParts.size());
                                // Compare version parts left to right; missing parts count as zero
                                for (int index = 0; index < max; index++) {
                                    Integer installedPart = (Integer) CollectionsKt.getOrNull(installedParts, index);
                                    int installedValue = installedPart != null ? installedPart.intValue() : 0;
                                    Integer latestPart = (Integer) CollectionsKt.getOrNull(latestParts, index);
                                    int latestValue = latestPart != null ? latestPart.intValue() : 0;
                                    if (latestValue > installedValue) {
                                        updateFeatures = new UpdateFeatures(changelog, apkUrl, latestVersion);
                                        break;
                                    }
                                    if (latestValue < installedValue) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                // Closes the response while attaching any close failure as suppressed to the
                // original error, then rethrows; Exceptions are caught below and turned into null.
                CloseableKt.closeFinally(response, th);
                throw th;
            }
            // Normal path: the response is closed here before returning.
            response.close();
            return updateFeatures;
        } catch (Exception e) {
            Log.e("AutoUpdater", "checkForUpdate error: " + e.getMessage(), e);
            return null;
        }
    }
}
