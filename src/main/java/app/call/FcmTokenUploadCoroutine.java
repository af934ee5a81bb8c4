/*
 * Uploads the push token to the server inside a coroutine body and reports the outcome as a boxed
 * Boolean. It reads the stored auth token from the preferences manager and returns false when none
 * is stored. Otherwise it sends the token under the key fcm_token with the auth header, returning
 * true only for a successful response. Non-success codes and any exception are logged and also
 * give false.
 */
package app.call;

import ice.PreferencesManager;

import kotlin.collections.MapsKt;

import android.content.Context;
import android.util.Log;


import network.ApiClient;

import kotlin.coroutines.Continuation;

import kotlin.ResultKt;

import kotlin.coroutines.jvm.internal.SuspendLambda;


import kotlin.Pair;
import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import retrofit2.Response;

import kotlinx.coroutines.CoroutineScope;

public final class FcmTokenUploadCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    // Fields from constructor
    public final Context context;
    public final String token;

    public FcmTokenUploadCoroutine(Context context, String token, Continuation completion) {
        super(2, completion);
        this.context = context;
        this.token = token;
    }

    @Override
    public final Continuation create(Object spec, Continuation completion) {
        // Keeps the captured context and token, binding only the new completion.
        return new FcmTokenUploadCoroutine(this.context, this.token, completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        FcmTokenUploadCoroutine instance = (FcmTokenUploadCoroutine) create((CoroutineScope) scope, (Continuation) continuation);
        // Unlike the call coroutines, this passes the Boolean from invokeSuspend back to the
        // caller.
        Object result = instance.invokeSuspend(Unit.INSTANCE);
        return result;
    }

    @Override
    public final Object invokeSuspend(Object rawResult) {
        ResultKt.throwOnFailure(rawResult);

        String errorMessage;

        try {
            String logTag = "FcmTokenUploader";
            Log.d(logTag, "Uploading FCM token to server...");

            // Get auth token
            PreferencesManager prefs = PreferencesManager.getInstance(this.context);
            CharSequence authToken = prefs.getAuthToken();

            // Both a null and an empty auth token count as missing, so the request is never sent
            // without one.
            if (authToken != null && authToken.length() != 0) {

                // Call the API with the stored token
                // This is a blocking network call (execute())
                Response response = ApiClient.apiService.updatePushToken(
                        prefs.getAuthHeader(),
                        MapsKt.mapOf(new Pair<>("fcm_token", this.token))
                ).execute();

                // Retrofit treats any 2xx status as success. For any other status, the log line
                // holds the numeric code followed by the server's reason text.
                if (response.isSuccessful()) {
                    Log.d(logTag, "✅ FCM token uploaded successfully");
                    // Returns true (boxed Boolean)
                    return Boolean.TRUE;
                } else {
                    errorMessage = "❌ Failed to upload FCM token: " + response.code() + " " + response.message();
                    Log.e(logTag, errorMessage);
                    // Returns false (boxed Boolean)
                    return Boolean.FALSE;
                }
            } else {
                Log.w(logTag, "No auth token available, cannot upload FCM token");
                // Returns false (boxed Boolean)
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            // Error handling
            Log.e("FcmTokenUploader", "❌ Error uploading FCM token: " + e.getMessage(), e);
            // Returns false (boxed Boolean)
            return Boolean.FALSE;
        }
    }
}
