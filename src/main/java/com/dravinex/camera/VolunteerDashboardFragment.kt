/*
 * Runs the volunteer's home screen. It connects the shared socket and registers the volunteer,
 * shows network and server status, and lets the volunteer toggle availability. Static helpers in
 * the companion receive the fragment and do the UI work, while instance methods decide when to
 * call them, usually moving to the main thread through runOnUiThread. Availability is kept in
 * shared preferences under "volunteer_availability" and pushed to VolunteerApi. Turning it on
 * first needs the overlay permission, so two extra flags carry that request across the trip to
 * system settings and are resolved in onResume. Server authorization results decide whether the
 * switch is enabled.
 */
package com.dravinex.camera

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.cameranewvision.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.analytics.FirebaseAnalytics
import com.dravinex.camera.call.CallManager
import com.dravinex.camera.service.CallListenerService
import com.dravinex.camera.socket.SocketManager
import ice.IceServerManager
import ice.PreferencesManager
import kotlinx.coroutines.launch

/**
 * Volunteer Dashboard
 */
class VolunteerDashboardFragment : Fragment() {

    /**
     * Each helper takes the fragment as an argument and reaches its private fields directly; the
     * JvmStatic ones can also be called as plain static methods.
     */
    companion object {
        private const val TAG = "VolunteerDashboard"

        /**
         * Reached from the socket's auth-error callback and from API results below. The work is
         * posted to the UI thread so the dialog is built on the main thread whatever thread
         * reports the error, and nothing happens if the fragment has no activity.
         */
        @JvmStatic
        fun onInvalidAuthToken(fragment: VolunteerDashboardFragment) {
            Log.e(TAG, "🔐 Authentication token invalid - redirecting to login")
            fragment.activity?.runOnUiThread {
                fragment.handleAuthError()
            }
        }

        /**
         * Called by registerAsVolunteer inside runOnUiThread when the socket is still down at
         * registration time.
         */
        @JvmStatic
        fun showConnectionErrorToast(fragment: VolunteerDashboardFragment) {
            Toast.makeText(
                fragment.requireContext(),
                "Cannot connect to server. Please check your connection.",
                Toast.LENGTH_LONG
            ).show()
        }

        /**
         * Success callback passed to socketManager.registerVolunteer, so CallListenerService
         * starts only after a confirmed registration, not on the socket connection alone.
         */
        @JvmStatic
        fun onRegistrationSucceeded(fragment: VolunteerDashboardFragment) {
            Log.d(TAG, "✅ Successfully registered as volunteer")
            CallListenerService.start(fragment.requireContext())
        }

        /**
         * Failure callback for registerVolunteer; the error text from the socket layer appears in
         * the toast as given.
         */
        private fun onRegistrationFailed(
            fragment: VolunteerDashboardFragment,
            error: String
        ) {
            Log.e(TAG, "❌ Failed to register as volunteer: $error")
            fragment.activity?.runOnUiThread {
                showRegistrationFailureToast(fragment, error)
            }
        }

        private fun showRegistrationFailureToast(fragment: VolunteerDashboardFragment, error: String) {
            Toast.makeText(
                fragment.requireContext(),
                "Failed to register as volunteer: $error",
                Toast.LENGTH_SHORT
            ).show()
        }

        /**
         * Positive button of the overlay dialog. Both flags are written before leaving for system
         * settings, so onResume knows on return that a request is in flight and that availability
         * should be turned on if the permission now holds.
         */
        @JvmStatic
        fun onOverlayPermissionGranted(
            fragment: VolunteerDashboardFragment,
            di: DialogInterface,
            i: Int
        ) {
            fragment.prefsManager.prefs.edit()
                .putBoolean("waiting_for_overlay_permission", true)
                .putBoolean("pending_availability", true)
                .apply()
            fragment.requestOverlayPermission()
            di.dismiss()
        }

        /**
         * Negative button of the overlay dialog. If the switch was on, unchecking it fires its
         * change listener, which runs updateAvailability(false) and so
         * completeAvailabilityUpdate(false), setting the status text and sending false to the
         * server; the preference write below stores the same value.
         */
        @JvmStatic
        fun onOverlayPermissionDenied(
            fragment: VolunteerDashboardFragment,
            di: DialogInterface,
            i: Int
        ) {
            fragment.availabilitySwitch?.setChecked(false)
            fragment.prefsManager.prefs.edit()
                .putBoolean("volunteer_availability", false)
                .apply()
            Toast.makeText(
                fragment.requireContext(),
                "Permission required to receive calls in background",
                Toast.LENGTH_LONG
            ).show()
            di.dismiss()
        }

        /**
         * Shows or hides the pending-authorization card and locks the switch. When unauthorized,
         * unchecking a checked switch also fires its listener, so availability is turned off both
         * locally and on the server.
         */
        @JvmStatic
        fun applyAuthorizationUi(fragment: VolunteerDashboardFragment) {
            // Returns early once onDestroyView has cleared the view, since work posted to the UI
            // thread can arrive after that.
            if (fragment._binding == null) return
            if (fragment.isAuthorized) {
                fragment.authorizationPendingCard?.visibility = View.GONE
                fragment.availabilitySwitch?.isEnabled = true
            } else {
                fragment.authorizationPendingCard?.visibility = View.VISIBLE
                fragment.availabilitySwitch?.isEnabled = false
                fragment.availabilitySwitch?.setChecked(false)
                fragment.updateStatusText(
                    fragment.getString(com.cameranewvision.R.string.authorization_pending_title),
                    android.R.color.holo_orange_dark
                )
            }
        }

        /**
         * Picks one of three status texts, with network state taking priority. For example,
         * hasNetwork false with the socket connected still shows "no internet", and hasNetwork
         * true with the socket down shows "connecting".
         */
        @JvmStatic
        fun applyConnectionStatus(
            fragment: VolunteerDashboardFragment,
            hasNetwork: Boolean,
            isSocketConnected: Boolean
        ) {
            if (fragment._binding == null) return
            when {
                !hasNetwork -> fragment.updateStatusText(
                    fragment.getString(com.cameranewvision.R.string.no_internet_connection),
                    android.R.color.darker_gray
                )

                isSocketConnected -> fragment.updateStatusText(
                    fragment.getString(com.cameranewvision.R.string.connected_to_server),
                    android.R.color.holo_green_dark
                )

                else -> fragment.updateStatusText(
                    fragment.getString(com.cameranewvision.R.string.connecting_to_server),
                    android.R.color.darker_gray
                )
            }
        }

        /**
         * Runs on the UI thread via updateStatusText; if the status view was never found,
         * connectionStatusText is null and nothing changes.
         */
        private fun setStatusTextOnUi(fragment: VolunteerDashboardFragment, statusText: String, colorRes: Int) {
            fragment.connectionStatusText?.apply {
                text = statusText
                setTextColor(fragment.requireContext().getColor(colorRes))
            }
        }
    }

    /**
     * Holds the inflated root view between onCreateView and onDestroyView. binding throws when
     * read outside that window, so late callbacks check _binding instead.
     */
    private var _binding: View? = null
    private val binding get() = _binding!!

    /**
     * Public because the companion's dialog handlers and authorization helper toggle it.
     */
    var availabilitySwitch: SwitchMaterial? = null
    private var connectionStatusText: TextView? = null
    private var authorizationPendingCard: View? = null
    private var availabilityCard: View? = null

    /**
     * Assigned in onCreateView; any access before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var socketManager: SocketManager
    lateinit var callManager: CallManager
    lateinit var prefsManager: PreferencesManager

    private var onCallAccepted: ((Any?) -> Unit)? = null
    private var onProfileClicked: (() -> Unit)? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Main-looper handler used only for the delayed registration, so onDestroyView can clear it
     * wholesale.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Starts true so the switch stays usable until a server response sets it false.
     */
    var isAuthorized: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d(TAG, "onCreateView() called")
        _binding = inflater.inflate(R.layout.fragment_volunteer_dashboard, container, false)

        prefsManager = PreferencesManager.getInstance(requireContext())
        socketManager = SocketManager.getInstance()
        callManager = CallManager.getInstance()

        // orEmpty gives connect a non-null string even when no token is stored.
        val token = prefsManager.getAuthToken().orEmpty()
        Log.d(TAG, "Auth token present: ${token.isNotEmpty()}")

        // Handle auth errors reported by the socket
        socketManager.setAuthErrorCallback { onInvalidAuthToken(this) }

        Log.d(TAG, "Socket connected status: ${socketManager.isConnected()}")

        // When the socket is down, registration waits a fixed 2000 ms after connect. If the socket
        // is still not connected then, registerAsVolunteer shows the connection-error toast
        // instead of retrying.
        if (!socketManager.isConnected()) {
            Log.d(TAG, "Connecting to Socket.IO...")
            socketManager.connect(token)

            handler.postDelayed({
                registerAsVolunteer()
            }, 2000)
        } else {
            Log.d(TAG, "Socket already connected")
            registerAsVolunteer()
        }

        // Prefetch ICE servers
        prefetchIceServers()

        // Returns the root view that onViewCreated receives.
        return binding
    }

    /**
     * Runs in the fragment's lifecycleScope, so the fetch is cancelled if the fragment is
     * destroyed, and it starts at once without waiting for registration.
     */
    private fun prefetchIceServers() {
        lifecycleScope.launch {
            IceServerManager.fetchIceServers(requireContext())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Lookups may return null, and the nullable fields let the helpers skip UI work when a
        // view is absent.
        availabilitySwitch = view.findViewById(R.id.availability_switch)
        connectionStatusText = view.findViewById(R.id.connection_status_text)
        authorizationPendingCard = view.findViewById(R.id.authorization_pending_card)
        availabilityCard = view.findViewById(R.id.availability_card)
        val profileButton: FloatingActionButton = view.findViewById(R.id.profile_button)

        val welcomeText: TextView? = view.findViewById(R.id.welcome_text)
        // Falls back to the default name string when no "user_name" is saved.
        val name = prefsManager.prefs.getString("user_name", null) ?: getString(R.string.volunteer_default_name)
        welcomeText?.text = getString(R.string.volunteer_welcome, name)

        // The status is shown once right away; after that, the network callback keeps it current.
        updateConnectionStatus()
        registerNetworkCallback()
        observeCallState()

        val isAvailable = prefsManager.prefs.getBoolean("volunteer_availability", false)
        Log.d(TAG, "Loading saved availability: $isAvailable")

        // The saved value is applied before the listener is attached, so restoring state neither
        // logs analytics nor sends an update to the server.
        availabilitySwitch?.isChecked = isAvailable

        availabilitySwitch?.setOnCheckedChangeListener { _, isChecked ->
            requireContext().logAnalyticsEvent(
                "volunteer_availability_toggled",
                mapOf("is_available" to isChecked)
            )
            updateAvailability(isChecked)
        }

        // Also reached from the last branch of onResume, so a fresh view can sync twice.
        syncAvailabilityWithServer()

        profileButton.setOnClickListener {
            requireContext().logAnalyticsEvent(
                "profile_clicked",
                mapOf("source" to "volunteer_dashboard")
            )
            // onProfileClicked stays null until setOnProfileClickedListener is called; until then
            // a tap only logs the event.
            onProfileClicked?.invoke()
        }
    }

    /**
     * Clears both stored tokens and drops the socket before asking for a new login. The dialog
     * cannot be cancelled, and if the host is not MainActivity the button only closes it.
     */
    fun handleAuthError() {
        prefsManager.prefs.edit {
            remove("auth_token")
            remove("refresh_token")
        }
        socketManager.disconnect()

        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Session Expired")
            .setMessage("Your session has expired. Please log in again to continue.")
            .setPositiveButton("Log In") { _, _ -> (activity as? MainActivity)?.showLoginForRole() }
            .setCancelable(false)
            .show()
    }

    /**
     * Reads authorization and camera skin from the server. AuthError and NetworkError keep
     * isAuthorized true, so a failed check does not lock the volunteer out. SessionExpired sets it
     * false and shows the login dialog instead of refreshing the card.
     */
    fun syncAvailabilityWithServer() {
        lifecycleScope.launch {
            when (val status = VolunteerApi.getAvailabilityStatus()) {
                is VolunteerStatusResult.Success -> {
                    isAuthorized = status.data.is_authorized
                    // A null camera_skin leaves any stored skin unchanged.
                    status.data.camera_skin?.let { skin ->
                        prefsManager.prefs.edit().putString("volunteer_camera_skin", skin).apply()
                    }

                    updateAuthorizationUI()
                }
                is VolunteerStatusResult.SessionExpired -> {
                    isAuthorized = false
                    onInvalidAuthToken(this@VolunteerDashboardFragment)
                }
                is VolunteerStatusResult.AuthError -> {
                    isAuthorized = true
                    updateAuthorizationUI()
                }
                is VolunteerStatusResult.NetworkError -> {
                    isAuthorized = true
                    updateAuthorizationUI()
                }
            }
        }
    }

    /**
     * Posts applyAuthorizationUi to the UI thread; nothing happens when the fragment has no
     * activity.
     */
    fun updateAuthorizationUI() {
        activity?.runOnUiThread {
            applyAuthorizationUi(this)
        }
    }

    /**
     * Uses the view's lifecycle scope, so collection stops at onDestroyView instead of lasting as
     * long as the fragment.
     */
    private fun observeCallState() {
        viewLifecycleOwner.lifecycleScope.launch {
            collectOnViewLifecycle()
        }
    }

    /**
     * Only registers on an existing connection and never connects the socket itself; the delayed
     * task from onCreateView calls it once.
     */
    fun registerAsVolunteer() {
        Log.d(TAG, "registerAsVolunteer() called")
        Log.d(TAG, "Socket connected: ${socketManager.isConnected()}")

        if (!socketManager.isConnected()) {
            Log.e(TAG, "❌ Cannot register: socket not connected")
            activity?.runOnUiThread {
                showConnectionErrorToast(this)
            }
            return
        }

        socketManager.registerVolunteer(
            { onRegistrationSucceeded(this) },
            { error -> onRegistrationFailed(this, error) }
        )
    }

    /**
     * The preference is written before the permission check, so true is stored even while the
     * dialog is open; the denial handler or onResume sets it back to false if the permission is
     * not granted. Turning availability off never needs the permission.
     */
    fun updateAvailability(isAvailable: Boolean) {
        Log.d(TAG, "updateAvailability($isAvailable)")

        prefsManager.prefs.edit { putBoolean("volunteer_availability", isAvailable) }

        if (isAvailable) {
            if (!canDrawOverlays()) {
                showOverlayPermissionDialog()
                return
            }
        }
        completeAvailabilityUpdate(isAvailable)
    }

    private fun canDrawOverlays(): Boolean {
        return Settings.canDrawOverlays(requireContext())
    }

    /**
     * Opens the system overlay settings for this package. The outcome is read in onResume, not
     * through an activity result.
     */
    private fun requestOverlayPermission() {
        startActivity(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                "package:${requireContext().packageName}".toUri()
            )
        )
    }

    /**
     * Not cancelable, so the user must pick one of the two buttons, and each button writes the
     * preferences that onResume later reads.
     */
    private fun showOverlayPermissionDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Permission Required")
            .setMessage("To receive incoming calls when the app is in the background, please grant 'Display over other apps' permission.")
            .setPositiveButton("Grant Permission") { di, i -> onOverlayPermissionGranted(this, di, i) }
            .setNegativeButton("Cancel") { di, i -> onOverlayPermissionDenied(this, di, i) }
            .setCancelable(false)
            .show()
    }

    /**
     * The status text changes before the server answers, so the UI shows the chosen state even if
     * the request fails. On success with true, the socket is dropped and reconnected with the
     * stored token. Unauthorized leads to the login dialog, and the other two results only log,
     * leaving the preference as set.
     */
    private fun completeAvailabilityUpdate(isAvailable: Boolean) {
        Log.d(TAG, "completeAvailabilityUpdate($isAvailable)")

        val statusTextValue = if (isAvailable) getString(R.string.status_available) else getString(R.string.status_unavailable)
        val statusColor = if (isAvailable) android.R.color.holo_green_dark else android.R.color.darker_gray
        updateStatusText(statusTextValue, statusColor)

        lifecycleScope.launch {
            when (VolunteerApi.updateAvailabilityStatus(isAvailable)) {
                AvailabilityUpdateResult.Success -> {
                    if (isAvailable) {
                        Log.d(TAG, "Volunteer now available for calls - reconnecting socket")
                        SocketManager.getInstance().disconnect()
                        SocketManager.getInstance().connect(prefsManager.getAuthToken().orEmpty())
                    }
                }
                AvailabilityUpdateResult.Unauthorized -> {
                    onInvalidAuthToken(this@VolunteerDashboardFragment)
                }
                AvailabilityUpdateResult.NotAuthorized,
                AvailabilityUpdateResult.ServerError -> {
                    Log.w(TAG, "⚠️ Availability kept local; server update failed")
                }
            }
        }
    }

    /**
     * Returns false when there is no active network, its capabilities are unknown, or the lookup
     * throws. Otherwise it returns true only if the active network reports internet capability.
     */
    private fun isNetworkAvailable(): Boolean {
        return try {
            val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking network availability", e)
            false
        }
    }

    /**
     * Reads both states on the calling thread, which may be a ConnectivityManager callback thread,
     * and posts only the UI change.
     */
    fun updateConnectionStatus() {
        val isNetworkConnected = isNetworkAvailable()
        val isSocketConnected = socketManager.isConnected()

        Log.d(TAG, "Network available: $isNetworkConnected, socket connected: $isSocketConnected")

        activity?.runOnUiThread {
            applyConnectionStatus(this, isNetworkConnected, isSocketConnected)
        }
    }

    /**
     * Callbacks fire for any network with internet capability, not just the active one. Each
     * callback re-reads the current state, so losing one of two networks still shows what the
     * remaining active network allows.
     */
    private fun registerNetworkCallback() {
        val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Network available")
                updateConnectionStatus()
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "Network lost")
                updateConnectionStatus()
            }
        }

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // If registration throws, the failure is logged and the status text is no longer refreshed
        // on network changes.
        try {
            connectivityManager.registerNetworkCallback(request, networkCallback!!)
            Log.d(TAG, "Network callback registered")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register network callback: ${e.message}")
        }
    }

    /**
     * The field is cleared even if unregistering throws, so a second call does nothing.
     */
    private fun unregisterNetworkCallback() {
        networkCallback?.let {
            try {
                val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connectivityManager.unregisterNetworkCallback(it)
                Log.d(TAG, "Network callback unregistered")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to unregister network callback: ${e.message}")
            }
        }
        networkCallback = null
    }

    /**
     * Shared by the companion helpers and availability updates; the text is dropped when no
     * activity is attached.
     */
    fun updateStatusText(text: String, colorRes: Int) {
        activity?.runOnUiThread {
            setStatusTextOnUi(this, text, colorRes)
        }
    }

    /**
     * Reads the call id from callManager, so it needs onCreateView to have run first.
     */
    fun getCurrentCallId(): String? = callManager.currentCallId

    /**
     * Each call replaces any listener stored earlier.
     */
    fun setOnCallAcceptedListener(listener: (Any?) -> Unit) {
        onCallAccepted = listener
    }

    fun setOnProfileClickedListener(listener: () -> Unit) {
        onProfileClicked = listener
    }

    /**
     * The network callback and the pending registration are removed before _binding is cleared, so
     * neither starts new UI work afterwards; work already posted to the UI thread meets the
     * _binding checks in the helpers.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "onDestroyView()")
        unregisterNetworkCallback()
        // A registration still waiting for the socket is dropped; the dashboard registers again when shown.
        handler.removeCallbacksAndMessages(null)
        _binding = null
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause() - service continues in background")
    }

    /**
     * Resolves the overlay flow in three cases. Returning from settings with the permission
     * granted completes the pending switch-on. Returning without it resets all three flags and the
     * switch. A permission revoked while available turns availability off. Any other case syncs
     * with the server.
     */
    override fun onResume() {
        super.onResume()
        FirebaseAnalytics.getInstance(requireContext()).logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW,
            Bundle().apply { putString(FirebaseAnalytics.Param.SCREEN_NAME, "volunteer_dashboard") }
        )

        val sharedPrefs = prefsManager.prefs
        val waitingForPermission = sharedPrefs.getBoolean("waiting_for_overlay_permission", false)
        val pendingAvailability = sharedPrefs.getBoolean("pending_availability", false)
        val savedIsAvailable = sharedPrefs.getBoolean("volunteer_availability", false)

        if (waitingForPermission) {
            if (canDrawOverlays() && pendingAvailability) {
                Log.d(TAG, "onResume() - overlay permission granted, completing availability update")
                sharedPrefs.edit {
                    putBoolean("waiting_for_overlay_permission", false)
                    putBoolean("pending_availability", false)
                }
                // Called directly because updateAvailability already stored true before the dialog
                // was shown.
                completeAvailabilityUpdate(true)
            } else if (!canDrawOverlays()) {
                Log.d(TAG, "onResume() - overlay permission not granted, resetting switch")
                sharedPrefs.edit {
                    putBoolean("waiting_for_overlay_permission", false)
                    putBoolean("pending_availability", false)
                    putBoolean("volunteer_availability", false)
                }
                // If the switch was on, unchecking fires its listener, which runs
                // updateAvailability(false) and sends false to the server.
                availabilitySwitch?.isChecked = false
                Toast.makeText(requireContext(), "Permission required to be available for calls", Toast.LENGTH_SHORT).show()
            }
        } else if (savedIsAvailable && !canDrawOverlays()) {
            Log.d(TAG, "onResume() - overlay permission revoked, disabling availability")
            sharedPrefs.edit { putBoolean("volunteer_availability", false) }
            // If the switch was on, unchecking fires its listener too, so the server receives
            // false from completeAvailabilityUpdate as well as from the call below.
            availabilitySwitch?.isChecked = false
            lifecycleScope.launch {
                VolunteerApi.updateAvailabilityStatus(false)
            }
            Toast.makeText(requireContext(), "Availability disabled: 'Display over other apps' permission was revoked", Toast.LENGTH_LONG).show()
        } else {
            Log.d(TAG, "onResume() - syncing availability with server")
            syncAvailabilityWithServer()
        }
    }
}
