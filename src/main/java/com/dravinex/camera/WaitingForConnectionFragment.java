/*
 * Shows the waiting screen while a call request is pending and turns call-state changes from the
 * shared CallManager into UI updates, analytics events and host callbacks. onCreate reads the
 * duration and an optional session id from the arguments, and onViewCreated wires the views and
 * starts a view-scoped observer. handleCallStateChange reacts to each state: Idle invokes
 * onCancelRequest, Loading shows the volunteer-found text and posts a runnable after one second,
 * and Connected shows the no-volunteers state and posts one after two seconds. The status and
 * notify methods check _binding, and the notify methods also check isAdded, because they can run
 * after the view is gone.
 */
package com.dravinex.camera;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import com.cameranewvision.R;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dravinex.camera.call.CallManager;
import com.dravinex.camera.call.CallState;

import ice.PreferencesManager;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Reflection;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class WaitingForConnectionFragment extends Fragment {
    private static final String ARG_DURATION = "duration_minutes";
    private static final String ARG_SESSION_ID = "session_id";
    private static final String TAG = "WaitingForConnection";
    public static final WaitingForConnectionCompanion Companion = new WaitingForConnectionCompanion();
    private View _binding;
    /**
     * Defaults to 5 when there are no arguments or no duration_minutes key.
     */
    private int durationMinutes = 5;
    private Function0<Unit> onCallConnected;
    private Function0<Unit> onCancelRequest;
    private PreferencesManager prefsManager;
    CallManager callManager;
    /**
     * Null unless the arguments carried session_id.
     */
    Integer sessionId;

    // Entry points used by the runnables and listeners created by this fragment
    public static void dispatchFocusStatus(TextView statusText) {
        focusAndAnnounceStatus(statusText);
    }

    public static void dispatchCallConnected(WaitingForConnectionFragment fragment) {
        notifyCallConnectedIfAttached(fragment);
    }

    public static void dispatchNoVolunteers(WaitingForConnectionFragment fragment) {
        notifyNoVolunteersIfAttached(fragment);
    }

    public static void dispatchCancelClick(WaitingForConnectionFragment fragment, View view) {
        handleCancelClick(fragment, view);
    }

    private final View getBinding() {
        View view = this._binding;
        return view;
    }

    public final void setOnCancelRequestListener(Function0<Unit> function0) {
        this.onCancelRequest = function0;
    }

    public final void setOnCallConnectedListener(Function0<Unit> function0) {
        this.onCallConnected = function0;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            this.durationMinutes = arguments.getInt(ARG_DURATION, 5);
            
            // Extract sessionId if it exists
            if (arguments.containsKey(ARG_SESSION_ID)) {
                // getInt returns 0 for a missing key, so the containsKey check is what keeps
                // sessionId null when no id was passed.
                this.sessionId = arguments.getInt(ARG_SESSION_ID);
                Log.d("WaitingForConnection", "========================================");
                Log.d("WaitingForConnection", "\ud83d\udce5 WaitingForConnectionFragment received sessionId from arguments");
                Integer sessionIdObj = this.sessionId;
                // The type name is looked up only when sessionId is non-null, and it is used just
                // for the log line.
                String typeName = sessionIdObj != null ? Reflection.getOrCreateKotlinClass(Integer.TYPE).getSimpleName() : null;
                Log.d("WaitingForConnection", "SessionId: " + sessionIdObj + " (type: " + typeName + ")");
                Log.d("WaitingForConnection", "========================================");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_waiting_connection, viewGroup, false);
        this._binding = inflate;
        return getBinding();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        TextView durationText = view.findViewById(R.id.duration_text);
        MaterialButton cancelButton = view.findViewById(R.id.cancel_button);
        TextView statusText = view.findViewById(R.id.status_text);
        this.prefsManager = new PreferencesManager(requireContext());
        // callManager is first set here, so handleCancelClick and handleCallStateChange depend on
        // onViewCreated having run.
        this.callManager = CallManager.Companion.getInstance();
        // With the default duration the format string receives 5.
        durationText.setText(getString(R.string.duration_format, new Object[]{Integer.valueOf(this.durationMinutes)}));
        // Posted so that focus is requested after the view is attached and laid out, not during
        // onViewCreated.
        view.post(() -> dispatchFocusStatus(statusText));
        cancelButton.setOnClickListener(v -> dispatchCancelClick(this, v));
        observeCallState();
    }

    private static final void handleCancelClick(WaitingForConnectionFragment fragment, View view) {
        Log.d("WaitingForConnection", "Cancel button clicked");
        Context context = fragment.requireContext();
        // Analytics records the duration from the arguments, for example 10 if duration_minutes
        // was 10, or 5 otherwise.
        Analytics.logAnalyticsEvent(context, "call_request_cancelled", MapsKt.mapOf(new Pair<String, Object>("duration_minutes", Integer.valueOf(fragment.durationMinutes))));
        CallManager callManager = fragment.callManager;
        // The CallManager request is cancelled before onCancelRequest runs.
        callManager.cancelCallRequest();
        Function0<Unit> function0 = fragment.onCancelRequest;
        if (function0 != null) {
            function0.invoke();
        }
    }

    private final void observeCallState() {
        LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
        // The scope belongs to the view lifecycle owner, so the observer is cancelled when the
        // view is destroyed and started again by the next onViewCreated.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> RepeatOnLifecycleCoroutineKt.repeatOnLifecycleCoroutine(this, continuation));
    }

    final void handleCallStateChange(CallState callState) {
        Log.d("WaitingForConnection", "Call state changed: " + callState);
        // The states are checked in order, and any other state is only logged.
        if (callState instanceof CallState.Idle) {
            // An Idle state goes through the same host callback as the cancel button, but without
            // calling cancelCallRequest.
            Function0<Unit> function0 = this.onCancelRequest;
            if (function0 != null) {
                function0.invoke();
                return;
            }
            return;
        }
        // CallManager sets Loading when a volunteer answers and Connected when none is available.
        if (callState instanceof CallState.Loading) {
            Context context = requireContext();
            CallManager callManager = this.callManager;
            // A missing call id is logged as an empty string.
            String str = callManager.getCallId().getValue();
            if (str == null) {
                str = "";
            }
            Pair<String, ? extends Object>[] pairArr = new Pair[2];
            pairArr[0] = new Pair<>("call_id", str);
            CallManager callManager2 = this.callManager;
            Integer num = callManager2.getDurationMinutes().getValue();
            // Duration prefers the CallManager value and falls back to the fragment's own value
            // when that is null; for example, null there and 10 from the arguments logs 10.
            pairArr[1] = new Pair<>("duration_minutes", Integer.valueOf(num != null ? num.intValue() : this.durationMinutes));
            Analytics.logAnalyticsEvent(context, "call_connected", MapsKt.mapOf(pairArr));
            onVolunteerFound();
            View currentView = getView();
            if (currentView != null) {
                // Runs after one second so the volunteer-found text is visible first; nothing is
                // posted if the view is already gone.
                currentView.postDelayed(new WaitingForConnectionRunnable(this, 0), 1000L);
                return;
            }
            return;
        }
        if (callState instanceof CallState.Connected) {
            Context context = requireContext();
            // This branch logs the arguments' duration rather than the CallManager value used in
            // the Loading branch.
            Analytics.logAnalyticsEvent(context, "call_no_volunteers_available", MapsKt.mapOf(new Pair<String, Object>("duration_minutes", Integer.valueOf(this.durationMinutes))));
            onNoVolunteersAvailable();
        }
    }

    private static final void notifyCallConnectedIfAttached(WaitingForConnectionFragment fragment) {
        // Both checks make a late call do nothing after onDestroyView or after the fragment is
        // detached.
        if (fragment._binding != null && fragment.isAdded()) {
            fragment.onCallConnected();
        }
    }

    public final void onCallConnected() {
        // Returns before touching any views when onDestroyView has already cleared the binding,
        // and the host callback is skipped too.
        if (this._binding == null) {
            return;
        }
        TextView statusText = (TextView) getBinding().findViewById(R.id.status_text);
        statusText.setText(getString(R.string.call_connected));
        Function0<Unit> function0 = this.onCallConnected;
        if (function0 != null) {
            function0.invoke();
        }
    }

    public final void onVolunteerFound() {
        if (this._binding == null) {
            return;
        }
        TextView statusText = (TextView) getBinding().findViewById(R.id.status_text);
        statusText.setText(getString(R.string.volunteer_found));
    }

    public final void onNoVolunteersAvailable() {
        if (this._binding == null) {
            return;
        }
        TextView statusText = (TextView) getBinding().findViewById(R.id.status_text);
        TextView subtitleText = (TextView) getBinding().findViewById(R.id.subtitle_text);
        View progressIndicator = getBinding().findViewById(R.id.progress_indicator);
        // Progress and subtitle are hidden so only the no-volunteers message remains.
        progressIndicator.setVisibility(View.GONE);
        statusText.setText(getString(R.string.no_volunteers_available));
        subtitleText.setVisibility(View.GONE);
        Toast.makeText(requireContext(), getString(R.string.no_volunteers_available), Toast.LENGTH_LONG).show();
        Log.d("WaitingForConnection", "No volunteers available, navigating back to dashboard in 2 seconds");
        View currentView = getView();
        if (currentView != null) {
            // The two-second delay lets the message and toast be read before the follow-up runs.
            currentView.postDelayed(new WaitingForConnectionRunnable(this, 1), 2000L);
        }
    }

    private static final void notifyNoVolunteersIfAttached(WaitingForConnectionFragment fragment) {
        Function0<Unit> function0;
        // Routes through onCancelRequest, the same host callback as the cancel button, but only
        // while the view exists and the fragment is added.
        if (fragment._binding != null && fragment.isAdded() && (function0 = fragment.onCancelRequest) != null) {
            function0.invoke();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = requireContext();
        // Logged on every resume, so returning to this screen counts as a new view.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "waiting_for_connection");
        firebaseAnalytics.logEvent("screen_view", bundle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("WaitingForConnection", "onDestroyView()");
        // The null checks in the status and notify methods rely on the binding being cleared here.
        this._binding = null;
    }

    private static final void focusAndAnnounceStatus(TextView statusText) {
        // Focus is requested first so that the focused event describes the status text.
        statusText.requestFocus();
        // Screen readers announce the status text once it takes focus.
        statusText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }
}
