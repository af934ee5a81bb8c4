/*
 * Hosts the app's single screen and swaps fragments in one container to move between role
 * selection, login, the two dashboards, the profile and the phone or USB camera views. Each show
 * method first removes the current fragment through clearCurrentFragment, then commits a replace
 * into the fragment container and records the new fragment in currentFragment. onBackPressed reads
 * currentFragment to decide where back leads. onCreate must run first: it creates prefsManager and
 * callManager, hides the camera cards and welcome text, and picks the start screen from the stored
 * login state and role, unless the launching intent asks to start a call. Camera navigation needs
 * runtime permissions; when any is missing, the request is launched and the pending navigation is
 * kept in pendingPermissionCallback.
 */
package com.dravinex.camera;

import app.update.UpdateFeatures;
import app.update.UpdateManager;

import ice.PreferencesManager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwnerKt;

import com.cameranewvision.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dravinex.camera.call.CallManager;
import com.dravinex.camera.models.UserRole;
import com.dravinex.camera.service.CallListenerService;
import com.dravinex.camera.socket.SocketManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class MainActivity extends AppCompatActivity {
    /**
     * Shared call controller from CallManager.Companion.getInstance(), set in onCreate;
     * onBackPressed ends the call through it when leaving a camera screen.
     */
    public CallManager callManager;
    /**
     * The view that holds every fragment committed by the show and navigate methods; onCreate and
     * navigateToCamera make it visible.
     */
    public View fragmentContainer;
    /**
     * The fragment last committed to the container, or null after clearCurrentFragment.
     * onBackPressed branches on its type, and clearCurrentFragment uses its type to null the
     * matching cached field.
     */
    public Fragment currentFragment;
    public UserDashboardFragment userDashboardFragment;
    /**
     * Nulled when a WaitingForConnectionFragment is removed and again in onDestroy.
     */
    public WaitingForConnectionFragment waitingFragment;
    public UpdateManager updateManager;
    /**
     * Set by navigateToCamera when a permission is missing; it holds the activity and the USB flag
     * of the navigation that was interrupted.
     */
    public NavigateToCameraAction pendingPermissionCallback;
    public final String logTag = "MainActivity";
    /**
     * Registered in a field initializer, so registration happens before the activity is started,
     * as the Activity Result API requires; multi-permission results go to a
     * MainActivityPermissionHandler bound to this activity.
     */
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new MainActivityPermissionHandler(this));
    /**
     * Both cards are hidden in onCreate and navigateToCamera; they must be assigned before
     * navigateToCamera runs, or it throws.
     */
    public CardView phoneCameraCard;
    public CardView usbCameraCard;
    /**
     * While non-null, the role selection, login and user dashboard references are reused by their
     * show methods; the camera, volunteer dashboard and profile fragments are created anew on each
     * show.
     */
    public RoleSelectionFragment roleSelectionFragment;
    public UsbCameraFragment usbCameraFragment;
    public PhoneCameraFragment phoneCameraFragment;
    public LoginFragment loginFragment;
    public VolunteerDashboardFragment volunteerDashboardFragment;
    public ProfileFragment profileFragment;
    /**
     * Created in onCreate; reads that check it for null throw the Kotlin uninitialized-property
     * exception when called before then.
     */
    public PreferencesManager prefsManager;

    /**
     * Static helper that takes the activity explicitly. Only the positive button gets a listener,
     * an UpdateDialogClickListener holding the activity and the update data; the negative button
     * passes null, so it only dismisses the dialog.
     */
    public static final void showUpdateDialog(MainActivity activity, UpdateFeatures data) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        
        // The title resource takes the latest version as its format argument.
        String title = activity.getString(R.string.update_dialog_title, data.latestVersion);
        builder.setTitle(title);
        builder.setMessage(data.changelog);
        
        UpdateDialogClickListener positiveClickListener = new UpdateDialogClickListener(activity, data);
        builder.setPositiveButton(R.string.update_dialog_positive, positiveClickListener);
        builder.setNegativeButton(R.string.update_dialog_negative, null);

        builder.create().show();
    }

    /**
     * Clear the current fragment
     */
    public final void clearCurrentFragment() {
        // Does nothing when no fragment is shown, so callers may call it unconditionally before
        // every show.
        if (currentFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = currentFragment;
            Intrinsics.checkNotNull(fragment);
            ft.remove(fragment);
            // commitAllowingStateLoss lets the removal go through even after instance state has
            // been saved, for example from onDestroy, at the cost of the change not being
            // restored.
            ft.commitAllowingStateLoss();
            // Drops the cached reference for the removed type, so show methods that check for null
            // build a fresh instance next time; ProfileFragment has no branch here, so
            // profileFragment keeps its reference until onDestroy.
            if ((currentFragment instanceof UsbCameraFragment)) {
                usbCameraFragment = null;
            } else if ((currentFragment instanceof PhoneCameraFragment)) {
                phoneCameraFragment = null;
            } else if ((currentFragment instanceof RoleSelectionFragment)) {
                roleSelectionFragment = null;
            } else if ((currentFragment instanceof LoginFragment)) {
                loginFragment = null;
            } else if ((currentFragment instanceof VolunteerDashboardFragment)) {
                volunteerDashboardFragment = null;
            } else if ((currentFragment instanceof UserDashboardFragment)) {
                userDashboardFragment = null;
            } else if ((currentFragment instanceof WaitingForConnectionFragment)) {
                waitingFragment = null;
            }
            currentFragment = null;
        }
    }

    /**
     * Returns true only when the "action" extra equals "start_call"; a missing extra compares as
     * null and returns false. The call_id extra is only logged, and the USB flag defaults to
     * false, so the phone camera is used when it is absent.
     */
    public final boolean handleCallIntent(Intent intent) {
        if (!Intrinsics.areEqual(intent.getStringExtra("action"), "start_call")) {
            return false;
        }
        String callId = intent.getStringExtra("call_id");
        boolean useUsbCamera = intent.getBooleanExtra("use_usb_camera", false);
        Log.d(logTag, "Handling incoming call intent: callId=" + callId + ", useUsb=" + useUsbCamera);
        // navigateToCamera may only launch a permission request and return, yet the intent still
        // counts as handled, so onCreate skips the normal start screen.
        navigateToCamera(useUsbCamera);
        return true;
    }

    /**
     * Falls back to USER_NEEDING_HELP when no role is stored, so login always gets a role.
     */
    public final void showLoginForRole() {
        PreferencesManager preferencesManager = prefsManager;
        if (preferencesManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
            throw null;
        }
        
        UserRole userRole = preferencesManager.getRole();
        if (userRole == null) {
            userRole = UserRole.USER_NEEDING_HELP;
        }
        showLoginFragment(userRole);
    }

    /**
     * Builds the permission list for the stored role. If any permission is missing, it requests
     * the whole list and returns without navigating; otherwise it hides the home views and
     * replaces the container with a new camera fragment. For example, a volunteer with
     * bidirectional video off on API 33 needs RECORD_AUDIO and POST_NOTIFICATIONS, and on API 32
     * only RECORD_AUDIO.
     */
    public final void navigateToCamera(boolean useUsbCamera) {
        ArrayList<String> arrayList = CollectionsKt.arrayListOf(new String[]{"android.permission.RECORD_AUDIO"});

        PreferencesManager preferencesManager2 = prefsManager;
        if (preferencesManager2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
            throw null;
        }
        // A volunteer needs CAMERA only with bidirectional video on, so a volunteer without it is
        // asked for the microphone alone. Every other role, including a null one, always needs
        // CAMERA.
        if (preferencesManager2.getRole() == UserRole.VOLUNTEER) {
            PreferencesManager preferencesManager3 = prefsManager;
            if (preferencesManager3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
                throw null;
            }
            if (preferencesManager3.isVolunteerBidirectionalEnabled()) {
                arrayList.add("android.permission.CAMERA");
            }
        } else {
            arrayList.add("android.permission.CAMERA");
        }
        
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older systems
        // are not asked for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayList.add("android.permission.POST_NOTIFICATIONS");
        }
        
        // Stops at the first permission not granted; the request below covers all of them.
        for (String permission : arrayList) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.d(logTag, "Permissions not granted, requesting...");
                // Stores the navigation target with its USB flag before the request is launched.
                pendingPermissionCallback = new NavigateToCameraAction(this, useUsbCamera);
                // The request list is rebuilt by the same rules as above, so it names every needed
                // permission, granted or not, and not only the missing one.
                ArrayList<String> arrayList2 = CollectionsKt.arrayListOf(new String[]{"android.permission.RECORD_AUDIO"});
                
                PreferencesManager preferencesManager6 = prefsManager;
                if (preferencesManager6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
                    throw null;
                }
                if (preferencesManager6.getRole() == UserRole.VOLUNTEER) {
                    PreferencesManager preferencesManager7 = prefsManager;
                    if (preferencesManager7 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
                        throw null;
                    }
                    if (preferencesManager7.isVolunteerBidirectionalEnabled()) {
                        arrayList2.add("android.permission.CAMERA");
                    }
                } else {
                    arrayList2.add("android.permission.CAMERA");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arrayList2.add("android.permission.POST_NOTIFICATIONS");
                }
                String joinToString = String.join(", ", arrayList2);
                Log.d(logTag, "Requesting permissions: " + joinToString);
                // The launcher takes a String array, so the list is converted before launching.
                Object[] array = arrayList2.toArray(new String[0]);
                permissionLauncher.launch(array);
                return;
            }
        }
        // Reached only when every permission in the list is granted.
        clearCurrentFragment();
        View view = usbCameraCard;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("usbCameraCard");
            throw null;
        }
        view.setVisibility(View.GONE);
        View view2 = phoneCameraCard;
        if (view2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("phoneCameraCard");
            throw null;
        }
        view2.setVisibility(View.GONE);
        findViewById(R.id.welcome_text).setVisibility(View.GONE);
        View view3 = fragmentContainer;
        if (view3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fragmentContainer");
            throw null;
        }
        view3.setVisibility(View.VISIBLE);
        // Any exception while creating or committing the camera fragment is logged and falls back
        // to navigateHome.
        if (useUsbCamera) {
            try {
                Log.d(logTag, "Loading USB camera fragment");
                usbCameraFragment = new UsbCameraFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                UsbCameraFragment fragment = usbCameraFragment;
                Intrinsics.checkNotNull(fragment);
                transaction.replace(R.id.fragment_container, fragment);
                transaction.commitAllowingStateLoss();
                // The commit runs asynchronously, but currentFragment is set at once, so back
                // handling sees the camera screen right away.
                currentFragment = usbCameraFragment;
                Log.d(logTag, "USB Camera fragment loaded successfully");
            } catch (Exception e5) {
                Log.e(logTag, "Error loading USB camera fragment: " + e5.getMessage());
                navigateHome();
            }
        } else {
            try {
                Log.d(logTag, "Loading phone camera fragment");
                phoneCameraFragment = new PhoneCameraFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                PhoneCameraFragment fragment = phoneCameraFragment;
                Intrinsics.checkNotNull(fragment);
                transaction.replace(R.id.fragment_container, fragment);
                transaction.commitAllowingStateLoss();
                currentFragment = phoneCameraFragment;
                Log.d(logTag, "Phone Camera fragment loaded successfully");
            } catch (Exception e6) {
                Log.e(logTag, "Error loading phone camera fragment: " + e6.getMessage());
                navigateHome();
            }
        }
    }

    /**
     * Reuses the cached LoginFragment when one exists, but sets the role and the success listener
     * on every call, so both always carry the latest role.
     */
    public final void showLoginFragment(UserRole role) {
        clearCurrentFragment();
        if (loginFragment == null) {
            loginFragment = new LoginFragment();
        }
        LoginFragment loginFragment2 = loginFragment;
        if (loginFragment2 != null) {
            loginFragment2.setSelectedRole(role);
        }
        LoginFragment loginFragment3 = loginFragment;
        if (loginFragment3 != null) {
            loginFragment3.setOnLoginSuccessListener(new CallActionTask(role, 1, this));
        }
        
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        LoginFragment loginFragment5 = loginFragment;
        Intrinsics.checkNotNull(loginFragment5);
        transaction.replace(R.id.fragment_container, loginFragment5);
        transaction.commitAllowingStateLoss();
        currentFragment = loginFragment;
    }

    /**
     * Always builds a new ProfileFragment and wires its logout and back listeners,
     * MainActivityAction kinds 2 and 3, before committing it.
     */
    public final void showProfileFragment() {
        clearCurrentFragment();
        ProfileFragment newFragment = new ProfileFragment();
        profileFragment = newFragment;
        newFragment.setOnLogoutListener(new MainActivityAction(this, 2));
        ProfileFragment fragment = profileFragment;
        if (fragment != null) {
            fragment.setOnBackPressedListener(new MainActivityAction(this, 3));
        }
        
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        ProfileFragment profileFragment2 = profileFragment;
        Intrinsics.checkNotNull(profileFragment2);
        transaction.replace(R.id.fragment_container, profileFragment2);
        transaction.commitAllowingStateLoss();
        currentFragment = profileFragment;
    }

    /**
     * Creates the fragment and attaches its listener only when none is cached. Because
     * clearCurrentFragment nulls the cached field when role selection is itself on screen, calling
     * this from role selection builds a new instance.
     */
    public final void showRoleSelection() {
        clearCurrentFragment();
        if (roleSelectionFragment == null) {
            roleSelectionFragment = new RoleSelectionFragment();
            RoleSelectionFragment selectionFragment = roleSelectionFragment;
            if (selectionFragment != null) {
                MainActivityCallback eventListener = new MainActivityCallback(this, 2);
                selectionFragment.setOnRoleSelectedListener(eventListener);
            }
        }
        
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        RoleSelectionFragment roleSelectionFragment2 = roleSelectionFragment;
        Intrinsics.checkNotNull(roleSelectionFragment2);
        transaction.replace(R.id.fragment_container, roleSelectionFragment2);
        transaction.commitAllowingStateLoss();
        currentFragment = roleSelectionFragment;
    }

    /**
     * Only a logged-in USER_NEEDING_HELP goes to the user dashboard; a logged-in volunteer, a null
     * role or a logged-out user all land on role selection. navigateToCamera uses this as its
     * fallback when a camera fragment fails to load.
     */
    public final void navigateHome() {
        PreferencesManager preferencesManager = prefsManager;
        if (preferencesManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
            throw null;
        }
        if (preferencesManager.isLoggedIn()) {
            PreferencesManager preferencesManager2 = prefsManager;
            if (preferencesManager2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
                throw null;
            }
            if (preferencesManager2.getRole() == UserRole.USER_NEEDING_HELP) {
                showUserDashboard();
                return;
            }
        }
        showRoleSelection();
    }

    /**
     * The chosen role is stored, so a later start while logged out opens login for it.
     */
    public final void onRoleSelected(UserRole role) {
        // Relies on onCreate having set prefsManager; the enum's name() string is stored under
        // "user_role", and apply() writes it in the background before login is shown.
        prefsManager.getPrefs().edit().putString("user_role", role.name()).apply();
        showLoginFragment(role);
    }

    /**
     * The camera screen is not opened without its permissions; the user is told and the screen stays
     * as it is.
     */
    public final void onPermissionsDenied() {
        Toast.makeText(this, getString(R.string.permissions_denied), Toast.LENGTH_LONG).show();
    }

    /**
     * The call-request and profile listeners are attached only when the fragment is first created,
     * so a reused instance keeps the listeners it already has.
     */
    public final void showUserDashboard() {
        clearCurrentFragment();
        if (userDashboardFragment == null) {
            userDashboardFragment = new UserDashboardFragment();
            UserDashboardFragment dashboardFragment = userDashboardFragment;
            if (dashboardFragment != null) {
                MainActivityCallback eventListener = new MainActivityCallback(this, 1);
                dashboardFragment.setOnCallRequestedListener(eventListener);
                UserDashboardFragment dashboardFragment2 = userDashboardFragment;
                if (dashboardFragment2 != null) {
                    dashboardFragment2.setOnProfileClickedListener(new MainActivityAction(this, 5));
                }
            }
        }
        
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        UserDashboardFragment userDashboardFragment2 = userDashboardFragment;
        Intrinsics.checkNotNull(userDashboardFragment2);
        transaction.replace(R.id.fragment_container, userDashboardFragment2);
        transaction.commitAllowingStateLoss();
        currentFragment = userDashboardFragment;
    }

    /**
     * A new instance is built on every call, with its profile and call-accepted listeners attached
     * before the commit.
     */
    public final void showVolunteerDashboard() {
        clearCurrentFragment();
        volunteerDashboardFragment = new VolunteerDashboardFragment();
        VolunteerDashboardFragment dashboardFragment = volunteerDashboardFragment;
        if (dashboardFragment != null) {
            MainActivityAction profileClickListener = new MainActivityAction(this, 4);
            dashboardFragment.setOnProfileClickedListener(profileClickListener);
            VolunteerDashboardFragment dashboardFragment2 = volunteerDashboardFragment;
            if (dashboardFragment2 != null) {
                MainActivityCallback eventListener = new MainActivityCallback(this, 0);
                dashboardFragment2.setOnCallAcceptedListener(eventListener);
            }
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        VolunteerDashboardFragment fragment = volunteerDashboardFragment;
        Intrinsics.checkNotNull(fragment);
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commitAllowingStateLoss();
        currentFragment = volunteerDashboardFragment;
        Log.d(logTag, "Ensuring CallListenerService is active for next call");
        // Runs after every show of the volunteer dashboard, including the return from a camera
        // screen through back.
        CallListenerService.start(this);
    }

    /**
     * Back goes by the type of currentFragment. Camera screens end the call and return to the
     * dashboard for the stored role; dashboards and role selection finish the activity; profile
     * returns to the dashboard for its role; waiting returns to the user dashboard; login returns
     * to role selection. Anything else, including null, uses the default behaviour.
     */
    @Override
    public final void onBackPressed() {
        Fragment fragment = currentFragment;
        
        if ((fragment instanceof UsbCameraFragment) || (fragment instanceof PhoneCameraFragment)) {
            Log.d(logTag, "Back pressed from camera fragment, notifying call cancelled");
            Log.d(logTag, "User ended call, delegating to CallManager");
            CallManager callManager2 = callManager;
            if (callManager2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("callManager");
                throw null;
            }
            // The call is ended before the screen changes, so it does not outlive the camera view.
            callManager2.endCall();
            
            try {
                // Clears the keep-screen-on window flag so the next screen lets the display sleep;
                // a failure here is only logged and does not stop navigation.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Log.d(logTag, "MainActivity: FLAG_KEEP_SCREEN_ON cleared on back from camera fragment");
            } catch (Exception e) {
                Log.e(logTag, "Error clearing FLAG_KEEP_SCREEN_ON: " + e.getMessage());
            }

            PreferencesManager preferencesManager = prefsManager;
            if (preferencesManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
                throw null;
            }
            if (preferencesManager.isLoggedIn()) {
                PreferencesManager preferencesManager2 = prefsManager;
                if (preferencesManager2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
                    throw null;
                }
                UserRole role = preferencesManager2.getRole();
                // Maps the role to 1 for VOLUNTEER, 2 for USER_NEEDING_HELP and -1 for null or any
                // other value; for example, a logged-in volunteer gets 1 and returns to the
                // volunteer dashboard.
                int i = role == null ? -1 : role == UserRole.VOLUNTEER ? 1 : role == UserRole.USER_NEEDING_HELP ? 2 : -1;
                if (i == 1) {
                    showVolunteerDashboard();
                } else if (i == 2) {
                    showUserDashboard();
                } else {
                    showRoleSelection();
                }
            } else {
                showRoleSelection();
            }
        } else if ((fragment instanceof VolunteerDashboardFragment) || (fragment instanceof UserDashboardFragment)) {
            finish();
        } else if ((fragment instanceof ProfileFragment)) {
            PreferencesManager preferencesManager3 = prefsManager;
            if (preferencesManager3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
                throw null;
            }
            // Any role other than VOLUNTEER, null included, returns to the user dashboard.
            if (preferencesManager3.getRole() == UserRole.VOLUNTEER) {
                showVolunteerDashboard();
            } else {
                showUserDashboard();
            }
        } else if ((fragment instanceof WaitingForConnectionFragment)) {
            showUserDashboard();
        } else if ((fragment instanceof LoginFragment)) {
            showRoleSelection();
        } else if ((fragment instanceof RoleSelectionFragment)) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The order matters: the window is styled first, then the content view is set, then
     * preferences are read, and only then is the start screen chosen. navigateToCamera reads
     * prefsManager and the card views, so both must exist before handleCallIntent runs.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge is enabled before the content view is set; the insets listener below pads
        // the root view to make up for it.
        EdgeToEdge.enable(this);
        
        setContentView(R.layout.activity_main);
        
        PackageInfo packageInfo;
        try {
            // getPackageInfo for the app's own package declares the checked NameNotFoundException;
            // sneakyThrow rethrows it unchecked.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw sneakyThrow(e);
        }
        // lastUpdateTime is in epoch milliseconds and is formatted in the default locale and time
        // zone for the log line only.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String format = simpleDateFormat.format(new Date(packageInfo.lastUpdateTime));
        
        Log.d(logTag, "\ud83c\udfd7\ufe0f APP VERSION: " + packageInfo.versionName + " - INSTALLED: " + format);
        updateManager = new UpdateManager(this);
        // Starts the update check in the lifecycle scope, so it is cancelled when the activity is
        // destroyed.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new CheckForAppUpdate(this).invoke(continuation));
        
        View view2 = findViewById(R.id.main);
        // Pads the root view by the system bar insets so content drawn edge to edge is not hidden
        // under the status and navigation bars; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(view2, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        prefsManager = new PreferencesManager(this);
        callManager = CallManager.Companion.getInstance();
        
        PreferencesManager preferencesManager2 = prefsManager;
        if (preferencesManager2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
            throw null;
        }
        // Drop the cached ICE configuration whenever its format version changes
        int cachedIceVersion = preferencesManager2.getPrefs().getInt("ice_cache_version", 0);
        // Any stored value different from this one clears the cache once. For example, a stored 2,
        // or the default 0 when nothing was ever stored, differs from 3 and triggers the removal.
        int currentIceVersion = 3;
        
        if (cachedIceVersion != currentIceVersion) {
            String str = "ICE cache version changed: " + cachedIceVersion + " -> " + currentIceVersion + ", clearing ICE cache";
            Log.d(logTag, str);
            PreferencesManager preferencesManager3 = prefsManager;
            if (preferencesManager3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
                throw null;
            }
            // Removes the three cached keys in one edit, applied in the background.
            SharedPreferences.Editor editor = preferencesManager3.getPrefs().edit();
            editor.remove("ice_servers_json");
            editor.remove("ice_servers_timestamp");
            editor.remove("janus_enabled");
            editor.apply();
            PreferencesManager preferencesManager4 = prefsManager;
            if (preferencesManager4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
                throw null;
            }
            // The new version is written in a separate edit after the removals, so the next start
            // with the same number skips the clear.
            preferencesManager4.getPrefs().edit().putInt("ice_cache_version", currentIceVersion).apply();
        }
        
        usbCameraCard = (CardView) findViewById(R.id.usb_camera_card);
        phoneCameraCard = (CardView) findViewById(R.id.phone_camera_card);
        fragmentContainer = findViewById(R.id.fragment_container);
        View view12 = usbCameraCard;
        if (view12 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("usbCameraCard");
            throw null;
        }
        view12.setVisibility(View.GONE);
        View phoneCard = phoneCameraCard;
        if (phoneCard == null) {
            Intrinsics.throwUninitializedPropertyAccessException("phoneCameraCard");
            throw null;
        }
        phoneCard.setVisibility(View.GONE);
        findViewById(R.id.welcome_text).setVisibility(View.GONE);
        View container = fragmentContainer;
        if (container == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fragmentContainer");
            throw null;
        }
        container.setVisibility(View.VISIBLE);
        
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> MainRepeatOnLifecycleCoroutineKt.mainRepeatOnLifecycleCoroutine(this, continuation));
        
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "getIntent(...)");
        // A start_call intent takes precedence over choosing the normal start screen.
        boolean hasCallIntent = handleCallIntent(intent);

        if (!hasCallIntent) {
            PreferencesManager preferencesManager5 = prefsManager;
            if (preferencesManager5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
                throw null;
            }
            if (preferencesManager5.isLoggedIn()) {
                PreferencesManager preferencesManager6 = prefsManager;
                if (preferencesManager6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
                    throw null;
                }
                // The service start reads the raw "is_volunteer" and "volunteer_availability"
                // keys, both defaulting to false, rather than getRole, so it starts only when both
                // are true.
                if (preferencesManager6.getPrefs().getBoolean("is_volunteer", false)) {
                    PreferencesManager preferencesManager7 = prefsManager;
                    if (preferencesManager7 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
                        throw null;
                    }
                    if (preferencesManager7.getPrefs().getBoolean("volunteer_availability", false)) {
                        Log.d(logTag, "Auto-starting CallListenerService for volunteer (availability enabled)");
                        CallListenerService.start(this);
                    }
                }
                PreferencesManager preferencesManager8 = prefsManager;
                if (preferencesManager8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
                    throw null;
                }
                UserRole role = preferencesManager8.getRole();
                // Same role mapping as in onBackPressed: 1 opens the volunteer dashboard, 2 the
                // user dashboard, and -1 role selection.
                int i = role == null ? -1 : role == UserRole.VOLUNTEER ? 1 : role == UserRole.USER_NEEDING_HELP ? 2 : -1;
                if (i == 1) {
                    showVolunteerDashboard();
                } else if (i == 2) {
                    showUserDashboard();
                } else {
                    showRoleSelection();
                }
            } else {
                PreferencesManager preferencesManager9 = prefsManager;
                if (preferencesManager9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
                    throw null;
                }
                UserRole role2 = preferencesManager9.getRole();
                // Logged out but with a stored role opens login for that role; with no role, role
                // selection is shown.
                if (role2 != null) {
                    String str2 = "Token expired but role preserved, showing login for " + role2;
                    Log.d(logTag, str2);
                    showLoginFragment(role2);
                } else {
                    showRoleSelection();
                }
            }
        }

        // Request the messaging token and hand the result to the handler
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new MainActivityPermissionHandler(this));
    }

    @Override
    public final void onDestroy() {
        // clearCurrentFragment commits with state loss allowed, since state is already saved at
        // this point. Every cached fragment field is then nulled, including profileFragment, which
        // clearCurrentFragment does not clear.
        super.onDestroy();
        clearCurrentFragment();
        phoneCameraFragment = null;
        usbCameraFragment = null;
        roleSelectionFragment = null;
        loginFragment = null;
        volunteerDashboardFragment = null;
        userDashboardFragment = null;
        waitingFragment = null;
        profileFragment = null;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Called when the activity already exists and receives a new intent; a start_call intent
        // opens the camera, and any other intent leaves the current screen as it is.
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        handleCallIntent(intent);
    }

    @Override
    public final void onPause() {
        super.onPause();
        Log.d(logTag, "onPause() - app going to background");
    }

    @Override
    public final void onResume() {
        // When logged in with a disconnected socket it only logs; no reconnect is started from
        // here.
        super.onResume();
        Log.d(logTag, "onResume() - app coming to foreground");
        PreferencesManager preferencesManager = prefsManager;
        if (preferencesManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefsManager");
            throw null;
        }
        if (preferencesManager.isLoggedIn()) {
            if (!SocketManager.Companion.getInstance().isConnected()) {
                Log.d(logTag, "Socket disconnected, will reconnect when needed");
                return;
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erased generics make the cast unchecked, so the original checked exception propagates
        // unchanged; the RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
