/*
 * Shows two role cards and reports the role the user taps, as VOLUNTEER or USER_NEEDING_HELP, to a
 * callback the host sets with setOnRoleSelectedListener. Each card gets a
 * RoleSelectionClickListener with its own kind, 0 for the volunteer card and 1 for the user card.
 * The handlers only forward the role and store nothing themselves. Every resume logs a
 * role_selection screen view to Firebase.
 */
package com.dravinex.camera;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.cameranewvision.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dravinex.camera.models.UserRole;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Role Selection Fragment
 * Allows user to select their role: Volunteer or User Needing Help
 */
public final class RoleSelectionFragment extends Fragment {
    
    /**
     * Null until the host sets it; taps made before then are dropped.
     */
    private Function1<? super UserRole, Unit> onRoleSelected;
    /**
     * Root view, set in onCreateView and cleared in onDestroyView so the fragment does not keep a
     * destroyed view.
     */
    private View _binding;

    // Entry points used by the click listener objects created in onViewCreated
    public static void dispatchVolunteerCardClick(RoleSelectionFragment fragment, View view) {
        // Public so listener objects outside the class can reach the private handlers.
        onVolunteerCardClicked(fragment, view);
    }

    public static void dispatchUserCardClick(RoleSelectionFragment fragment, View view) {
        onUserCardClicked(fragment, view);
    }

    private final View getBinding() {
        View view = _binding;
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _binding = inflater.inflate(R.layout.fragment_role_selection, container, false);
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
        bundle.putString("screen_name", "role_selection");
        firebaseAnalytics.logEvent("screen_view", bundle);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Volunteer card
        CardView volunteerCard = (CardView) view.findViewById(R.id.volunteer_card);
        volunteerCard.setOnClickListener(new RoleSelectionClickListener(this, 0));
        
        // User card
        CardView userCard = (CardView) view.findViewById(R.id.user_card);
        userCard.setOnClickListener(new RoleSelectionClickListener(this, 1));
    }
    
    public final void setOnRoleSelectedListener(Function1<? super UserRole, Unit> listener) {
        // A later call replaces the earlier listener, and passing null stops taps from being
        // reported.
        onRoleSelected = listener;
    }

    private static void onVolunteerCardClicked(RoleSelectionFragment roleSelectionFragment, View view) {
        Function1<? super UserRole, Unit> function1 = roleSelectionFragment.onRoleSelected;
        // The field is read at tap time, so a listener set after the view was created still
        // receives the role.
        if (function1 != null) {
            function1.invoke(UserRole.VOLUNTEER);
        }
    }

    private static void onUserCardClicked(RoleSelectionFragment roleSelectionFragment, View view) {
        Function1<? super UserRole, Unit> function1 = roleSelectionFragment.onRoleSelected;
        if (function1 != null) {
            // Same null check as the volunteer handler; only the role passed differs.
            function1.invoke(UserRole.USER_NEEDING_HELP);
        }
    }
}
