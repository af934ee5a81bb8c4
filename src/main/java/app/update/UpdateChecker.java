package app.update;

import collections.ListUtils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.internal.measurement.b2_2;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import coroutines.Continuation;

import coroutinestate.CoroutineSingletons;

import lambdas.SuspendLambda;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.Unit;

import functions.BinaryFunction;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import results.ResultUtils;

public final class UpdateChecker extends SuspendLambda implements BinaryFunction {
    public final UpdateManager updateManager;

    public UpdateChecker(UpdateManager updateManager, Continuation continuation) {
        super(continuation);
        this.updateManager = updateManager;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new UpdateChecker(this.updateManager, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((UpdateChecker) create(obj, (Continuation) obj2)).invokeSuspend(Unit.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultUtils.throwOnFailure(obj);
        try {
            Response response = new OkHttpClient().newCall(new Request.Builder().url("https://api.app.example/app-updates/version.json").get().build()).execute();
            UpdateManager updateManager = this.updateManager;
            UpdateFeatures updateFeatures = null;
            try {
                if (!response.isSuccessful()) {
                    Log.e("AutoUpdater", "checkForUpdate failed: HTTP " + response.code());
                } else {
                    ResponseBody body = response.body();
                    String json;
                    if (body != null && (json = body.string()) != null) {
                        JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);
                        JsonElement latestVersionElement = jsonObject.get("latest_version");
                        String latestVersion = latestVersionElement != null ? latestVersionElement.getAsString() : null;
                        if (latestVersion != null) {
                            String language = Locale.getDefault().getLanguage();
                            Locale locale = Locale.getDefault();
                            String lowerCase = language.toLowerCase(locale);
                            String localizedKey = "changelog-".concat(lowerCase);
                            // Prefer the changelog for the device language, then the default one
                            String changelog = (!jsonObject.has(localizedKey) || jsonObject.get(localizedKey).isJsonNull()) ? (!jsonObject.has("changelog") || jsonObject.get("changelog").isJsonNull()) ? "" : jsonObject.get("changelog").getAsString() : jsonObject.get(localizedKey).getAsString();
                            JsonElement apkUrlElement = jsonObject.get("apk_url");
                            String apkUrl = apkUrlElement != null ? apkUrlElement.getAsString() : null;
                            if (apkUrl != null) {
                                Context context = updateManager.activity;
                                String installedVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                                ArrayList installedParts = UpdateManager.parseVersionParts(installedVersion != null ? installedVersion : "");
                                ArrayList latestParts = UpdateManager.parseVersionParts(latestVersion);
                                int max = Math.max(installedParts.size(), latestParts.size());
                                // Compare version parts left to right; missing parts count as zero
                                for (int index = 0; index < max; index++) {
                                    Integer installedPart = (Integer) ListUtils.getOrNull(index, installedParts);
                                    int installedValue = installedPart != null ? installedPart.intValue() : 0;
                                    Integer latestPart = (Integer) ListUtils.getOrNull(index, latestParts);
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
                com.bumptech.glide.d_2.e(response, th);
                throw th;
            }
            response.close();
            return updateFeatures;
        } catch (Exception e) {
            b2_2.m("checkForUpdate error: ", e.getMessage(), "AutoUpdater", e);
            return null;
        }
    }
}
