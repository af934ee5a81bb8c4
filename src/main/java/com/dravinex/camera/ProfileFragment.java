/*
 * Shows the signed-in account's stored details and lets the user toggle bidirectional video, log
 * out or go back. onCreateView inflates the layout and creates the PreferencesManager, and
 * onViewCreated then reads name, email, role and user id from it, filling any missing value with a
 * placeholder. Back and logout are forwarded to callbacks the host sets through the two setters.
 * With no callback set, back does nothing and logout only logs and clears preferences. Each resume
 * logs a screen view to Firebase and a profile_opened event.
 */
package com.dravinex.camera;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cameranewvision.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.analytics.FirebaseAnalytics;

import ice.PreferencesManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.collections.MapsKt;

/**
 * Profile Fragment - User profile view
 */
public final class ProfileFragment extends Fragment {
    private static final String TAG = "ProfileFragment";

    public static final ProfileFragmentCompanion Companion = new ProfileFragmentCompanion();

    private PreferencesManager prefsManager;
    private Function0<Unit> onBackPressed;
    private Function0<Unit> onLogout;
    
    /**
     * Root view of the inflated layout, held only between onCreateView and onDestroyView and null
     * otherwise.
     */
    private View _binding;

    // Entry points used by the listener objects created in onViewCreated
    public static void dispatchBidirectionalVideoChange(ProfileFragment fragment, CompoundButton button, boolean checked) {
        // These public dispatchers let listener objects outside this class reach the private
        // handlers.
        handleBidirectionalVideoChange(fragment, button, checked);
    }

    public static void dispatchLogoutClick(ProfileFragment fragment, View view) {
        handleLogoutClick(fragment, view);
    }

    public static void dispatchBackClick(ProfileFragment fragment, View view) {
        handleBackClick(fragment, view);
    }

    private final View getBinding() {
        View binding = _binding;
        return binding;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _binding = inflater.inflate(R.layout.fragment_profile, container, false);
        // Created here rather than in onViewCreated, which runs after this and reads from it.
        prefsManager = new PreferencesManager(requireContext());
        return getBinding();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _binding = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = requireContext();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "profile");
        firebaseAnalytics.logEvent("screen_view", bundle);
        // Both events fire on every resume, not once per creation, so returning from another
        // screen counts again.
        Analytics.logAnalyticsEvent(requireContext(), "profile_opened", MapsKt.emptyMap());
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialToolbar toolbar = (MaterialToolbar) view.findViewById(R.id.toolbar);
        TextView profileNameText = (TextView) view.findViewById(R.id.profile_name_text);
        TextView profileEmailText = (TextView) view.findViewById(R.id.profile_email_text);
        TextView profileRoleText = (TextView) view.findViewById(R.id.profile_role_text);
        TextView profileUserIdText = (TextView) view.findViewById(R.id.profile_user_id_text);
        TextView appVersionText = (TextView) view.findViewById(R.id.app_version_text);
        MaterialButton logoutButton = (MaterialButton) view.findViewById(R.id.logout_button);
        SwitchMaterial bidirectionalVideoSwitch = (SwitchMaterial) view.findViewById(R.id.bidirectional_video_switch);

        toolbar.setNavigationOnClickListener(new ProfileClickListener(this, 0));

        String userName = prefsManager.getPrefs().getString("user_name", null);
        profileNameText.setText(userName != null ? userName : "N/A");

        String userEmail = prefsManager.getPrefs().getString("user_email", null);
        profileEmailText.setText(userEmail != null ? userEmail : "N/A");

        boolean isVolunteer = prefsManager.getPrefs().getBoolean("is_volunteer", false);
        profileRoleText.setText(isVolunteer ? "Volunteer" : "User");

        // -1 marks a missing id: a stored id of 42 shows as "42", and an absent one shows as
        // "N/A".
        int userId = prefsManager.getPrefs().getInt("user_id", -1);
        CharSequence valueOf = userId != -1 ? String.valueOf(userId) : "N/A";
        profileUserIdText.setText(valueOf);

        try {
            // Any failure looking up this app's package info, such as a name-not-found error,
            // leaves the text as "Unknown".
            PackageInfo packageInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            appVersionText.setText(String.valueOf(packageInfo.versionName));
        } catch (Exception e) {
            appVersionText.setText("Unknown");
        }

        // The initial state is set before the listener is attached, so restoring it does not write
        // a preference.
        bidirectionalVideoSwitch.setChecked(prefsManager.isVolunteerBidirectionalEnabled());
        bidirectionalVideoSwitch.setOnCheckedChangeListener(
            (button, checked) -> dispatchBidirectionalVideoChange(this, button, checked));
        logoutButton.setOnClickListener(new ProfileClickListener(this, 1));
    }
    
    private static final void handleLogoutClick(ProfileFragment profileFragment, View view) {
        Context context = profileFragment.requireContext();
        Analytics.logAnalyticsEvent(context, "logout", MapsKt.emptyMap());
        PreferencesManager preferencesManager = profileFragment.prefsManager;
        // Preferences are cleared after the analytics call and before onLogout runs, so the host
        // callback sees the cleared state.
        preferencesManager.clear();
        Function0<Unit> function0 = profileFragment.onLogout;
        if (function0 != null) {
            function0.invoke();
        }
    }

    private static final void handleBackClick(ProfileFragment profileFragment, View view) {
        Function0<Unit> function0 = profileFragment.onBackPressed;
        if (function0 != null) {
            function0.invoke();
        }
    }

    private static final void handleBidirectionalVideoChange(ProfileFragment profileFragment, CompoundButton compoundButton, boolean checked) {
        PreferencesManager preferencesManager = profileFragment.prefsManager;
        // Each change stores the switch's new state under bidirectional_video; apply writes it
        // asynchronously.
        preferencesManager.getPrefs().edit().putBoolean("bidirectional_video", checked).apply();
    }

    /**
     * The host must call this and setOnLogoutListener for back and logout to reach it; a later
     * call replaces the earlier callback.
     */
    public final void setOnBackPressedListener(Function0<Unit> function0) {
        onBackPressed = function0;
    }

    public final void setOnLogoutListener(Function0<Unit> function0) {
        onLogout = function0;
    }
}
