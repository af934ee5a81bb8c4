package com.dravinex.camera

import com.cameranewvision.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.dravinex.camera.call.CallManager
import com.dravinex.camera.socket.SocketManager
import ice.IceServerManager
import ice.PreferencesManager
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Fragment that displays user dashboard with call request buttons
 * Uses CallManager for centralized call state management
 */
class UserDashboardFragment : Fragment() {

    private var _binding: View? = null
    internal val binding get() = _binding!!

    private var onCallRequested: ((Int) -> Unit)? = null
    private var onProfileClicked: (() -> Unit)? = null
    private var duration5Button: MaterialButton? = null
    private var duration15Button: MaterialButton? = null
    private var duration30Button: MaterialButton? = null
    private var connectionStatusText: TextView? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set only when CallManager accepts a request, and cleared by Success, Error, Idle, Cancelled
     * and the Connected branch. This keeps the "no volunteers" toast to at most once per request.
     */
    var hasUserRequestedCall: Boolean = false
    
    lateinit var prefsManager: PreferencesManager
    lateinit var socketManager: SocketManager
    lateinit var callManager: CallManager

    /**
     * Get current call ID from CallManager
     */
    val currentCallId: String?
        get() = callManager.currentCallId
    
    /**
     * Get current session ID from CallManager
     */
    val currentSessionId: Int?
        get() = callManager.currentSessionId

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d(TAG, "onCreateView() called")
        _binding = inflater.inflate(R.layout.fragment_user_dashboard, container, false)

        // Initialize managers
        prefsManager = PreferencesManager(requireContext())
        // Both managers are process-wide singletons. The socket outlives this fragment, which is
        // why onPause and onDestroyView never disconnect it.
        socketManager = SocketManager.getInstance()
        callManager = CallManager.getInstance()

        // Ensure Socket.IO is connected (reuse existing connection if available)
        val token = prefsManager.getAuthToken().orEmpty()
        Log.d(TAG, "Auth header: <redacted>")
        
        // Set up auth error callback
        socketManager.setAuthErrorCallback {
            Log.e(TAG, "🔐 Authentication token invalid - redirecting to login")
            // The callback may fire off the main thread. It is dropped if the fragment has no
            // activity.
            activity?.runOnUiThread { handleAuthError() }
        }
        
        Log.d(TAG, "Socket connected status: ${socketManager.isConnected()}")
        // Connect only when the socket is down, so that recreating the view reuses the existing
        // connection.
        if (!socketManager.isConnected()) {
            Log.d(TAG, "Connecting to Socket.IO...")
            socketManager.connect(token)
        } else {
            Log.d(TAG, "Socket already connected")
        }

        // Ensure CallManager's socket listeners are set up
        callManager.ensureListenersSetup()
        
        // Observe CallState from CallManager
        observeCallState()
        
        // Pre-fetch ICE servers in background
        prefetchIceServers()
        
        return binding
    }

    /**
     * Observe CallState from CallManager using Flow.
     */
    private fun observeCallState() {
        // The collector is tied to the view lifecycle, so it is cancelled in onDestroyView and
        // started again on the next onCreateView. While it runs, requireContext in the handler has
        // an attached fragment.
        viewLifecycleOwner.lifecycleScope.launch {
            callManager.callState.collect { state ->
                handleCallStateChange(state)
            }
        }
    }
    
    /**
     * Handle call state changes from CallManager.
     */
    fun handleCallStateChange(state: com.dravinex.camera.call.CallState) {
        Log.d(TAG, "Call state changed: $state")
        when (state) {
            is com.dravinex.camera.call.CallState.Loading -> {
                // Get call ID from CallManager
                val callId = callManager.callId.value
                
                (activity as? com.dravinex.camera.MainActivity)?.let { mainActivity ->
                    Log.d(mainActivity.logTag, "setCurrentCallId called (handled by CallManager): ${callId ?: ""}")
                }
                
                // Notify listener via callback
                onCallRequested?.invoke(0)
            }
            is com.dravinex.camera.call.CallState.Success -> {
                // Clearing the flag here stops a later Connected state from being reported as "no
                // volunteers".
                hasUserRequestedCall = false
            }
            is com.dravinex.camera.call.CallState.Rejected -> {
                // The listener gets 0 on Loading and the requested minutes on Rejected. If
                // CallManager holds no duration, 5 is passed.
                val minutes = callManager.durationMinutes.value ?: 5
                onCallRequested?.invoke(minutes)
            }
            is com.dravinex.camera.call.CallState.Error -> {
                hasUserRequestedCall = false
                Toast.makeText(
                    requireContext(),
                    state.message,
                    Toast.LENGTH_LONG
                ).show()

                // Check if it's an authentication error
                if (state.message.contains("token", ignoreCase = true) ||
                    state.message.contains("auth", ignoreCase = true)) {
                    
                    Log.e(TAG, "Authentication error detected, redirecting to login")
                    prefsManager.clearTokens()
                    
                    // Redirect to login
                    (activity as? com.dravinex.camera.MainActivity)?.showLoginForRole()
                }
            }
            is com.dravinex.camera.call.CallState.Connected -> {
                // If the user requested a call, report that no volunteers are available
                if (hasUserRequestedCall) {
                    Toast.makeText(
                        requireContext(),
                        R.string.no_volunteers_available,
                        Toast.LENGTH_LONG
                    ).show()
                    hasUserRequestedCall = false
                }
            }
            is com.dravinex.camera.call.CallState.Idle,
            is com.dravinex.camera.call.CallState.Cancelled -> {
                // Reset the pending request flag
                hasUserRequestedCall = false
            }
            else -> {}
        }
    }

    /**
     * Pre-fetch ICE server credentials in background
     */
    private fun prefetchIceServers() {
        // Uses the fragment's scope, not the view's, so the fetch survives view recreation. The
        // result is discarded. A detached fragment makes requireContext throw, and that is caught
        // and logged like a fetch failure.
        lifecycleScope.launch {
            try {
                IceServerManager.fetchIceServers(requireContext())
                Log.d(TAG, "ICE servers pre-fetched in background")
            } catch (e: Exception) {
                Log.w(TAG, "ICE pre-fetch failed (will retry when needed): ${e.message}")
            }
        }
    }

    /**
     * Handle authentication error - redirect to login
     */
    fun handleAuthError() {
        // Clear authentication tokens
        val editor = prefsManager.prefs.edit()
        // Token keys are removed directly here, while the Error branch uses clearTokens. apply()
        // writes asynchronously.
        editor.remove("auth_token")
        editor.remove("refresh_token")
        editor.apply()
        
        // Disconnect socket
        socketManager.disconnect()
        
        // Show error message and redirect to login
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle("Session Expired")
        builder.setMessage("Your session has expired. Please log in again to continue.")
        builder.setPositiveButton("Log In", DialogInterface.OnClickListener { _, _ ->
            // Redirect to login
            (activity as? com.dravinex.camera.MainActivity)?.showLoginForRole()
        })
        builder.setCancelable(false)
        builder.create().show()
    }

    override fun onPause() {
        super.onPause()
        // Don't disconnect socket on pause - it stays connected in background
        Log.d(TAG, "onPause() - socket will remain connected in background")
    }

    override fun onResume() {
        super.onResume()
        FirebaseAnalytics.getInstance(requireContext()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, "user_dashboard")
        })
        
        // Ensure Socket.IO is connected when fragment resumes (handles background/foreground transitions)
        Log.d(TAG, "onResume() - checking socket connection")
        // Shows the status before reconnecting. The delayed call below refreshes it once the
        // connect attempt has had 2000 ms.
        updateConnectionStatus()
        
        // Button enabled state is not refreshed on resume. onViewCreated, onLost and the socket
        // connection observer update it.
        if (!socketManager.isConnected()) {
            Log.d(TAG, "Socket disconnected, reconnecting...")
            val token = prefsManager.getAuthToken().orEmpty()
            socketManager.connect(token)
        } else {
            Log.d(TAG, "Socket already connected")
        }
        
        // Check again after a short delay to update the UI
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // This post is never cancelled. If the view is gone by then, the _binding check drops
            // the UI update, and isNetworkAvailable returns false instead of throwing.
            updateConnectionStatus()
        }, 2000)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        duration5Button = view.findViewById(R.id.duration_5_button)
        duration15Button = view.findViewById(R.id.duration_15_button)
        duration30Button = view.findViewById(R.id.duration_30_button)
        val profileButton: FloatingActionButton = view.findViewById(R.id.profile_button)
        val progressBar: ProgressBar = view.findViewById(R.id.progress_bar)
        connectionStatusText = view.findViewById(R.id.connection_status_text)

        // Update connection status
        updateConnectionStatus()
        
        // Register network callback to monitor connectivity changes
        registerNetworkCallback()

        // Update button states based on socket connection
        updateButtonStates()

        // Refresh the status and the buttons whenever the socket connects or drops, and show a
        // call error once, then clear it.
        observeSocketConnected()
        observeCallError()

        duration5Button?.setOnClickListener {
            // Each button passes its fixed duration in minutes: 5, 15 or 30.
            requestCall(5, progressBar)
        }

        duration15Button?.setOnClickListener {
            requestCall(15, progressBar)
        }

        duration30Button?.setOnClickListener {
            requestCall(30, progressBar)
        }

        profileButton.setOnClickListener {
            handleProfileClick()
        }
    }
    
    /**
     * Update button enabled/disabled state based on socket connection
     */
    fun updateButtonStates() {
        // Connection state is read on the calling thread before the UI update is posted.
        val isConnected = socketManager.isConnected()
        activity?.runOnUiThread {
            duration5Button?.isEnabled = isConnected
            duration15Button?.isEnabled = isConnected
            duration30Button?.isEnabled = isConnected
            
            // Update alpha to visually indicate disabled state
            val alpha = if (isConnected) 1.0f else 0.5f
            duration5Button?.alpha = alpha
            duration15Button?.alpha = alpha
            duration30Button?.alpha = alpha
        }
    }

    /**
     * Update connection status based on socket and network connectivity
     */
    fun updateConnectionStatus() {
        val hasNetwork = isNetworkAvailable()
        val isConnected = socketManager.isConnected()
        
        Log.d(TAG, "Network available: $hasNetwork, socket connected: $isConnected")
        
        // Callbacks and delayed posts can run after onDestroyView, so the check happens on the UI
        // thread just before views are touched.
        activity?.runOnUiThread {
            // Check if binding is still valid (fragment not destroyed)
            if (_binding == null) return@runOnUiThread
            
            // Network loss takes priority. If the socket still reports connected but there is no
            // active network, the text reads "no internet".
            when {
                !hasNetwork -> {
                    // No internet connection
                    updateStatusText(getString(R.string.no_internet_connection), android.R.color.darker_gray)
                }
                isConnected -> {
                    // Connected to server
                    updateStatusText(getString(R.string.connected_to_server), android.R.color.holo_green_dark)
                }
                else -> {
                    // Has internet but not connected to server (server might be down)
                    updateStatusText(getString(R.string.connecting_to_server), android.R.color.darker_gray)
                }
            }
        }
    }

    /**
     * Check if network is available
     */
    private fun isNetworkAvailable(): Boolean {
        return try {
            val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network, missing capabilities, or any exception (including a detached
            // fragment in requireContext) all count as unavailable.
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking network availability", e)
            false
        }
    }

    /**
     * Update status text helper
     */
    private fun updateStatusText(text: String, colorRes: Int) {
        activity?.runOnUiThread {
            connectionStatusText?.text = text
            connectionStatusText?.setTextColor(
                requireContext().getColor(colorRes)
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "onDestroyView()")
        
        // Unregister network callback
        unregisterNetworkCallback()
        
        // Cleared after the callback is unregistered. From here on, `binding` throws and pending
        // status updates are skipped.
        _binding = null
    }

    /**
     * Request call via CallManager
     */
    fun requestCall(minutes: Int, progressBar: ProgressBar) {
        Log.d(TAG, "requestCall() called for $minutes minutes")
        
        // Log call request for analytics
        requireContext().logAnalyticsEvent("call_request_started", mapOf("duration_minutes" to minutes))

        callManager.requestCall(
            durationMinutes = minutes,
            onSuccess = {
                Log.d(TAG, "Call request successful")
                hasUserRequestedCall = true
            },
            onError = { errorMessage ->
                Log.e(TAG, "Call request failed: $errorMessage")
                requireContext().logAnalyticsEvent(
                    "call_request_failed",
                    mapOf("duration_minutes" to minutes, "error" to errorMessage)
                )
            }
        )
    }

    /**
     * The listener survives view recreation because it lives in a field, not in the view.
     */
    fun setOnCallRequestedListener(listener: (Int) -> Unit) {
        onCallRequested = listener
    }

    fun setOnProfileClickedListener(listener: () -> Unit) {
        onProfileClicked = listener
    }

    private fun handleProfileClick() {
        // Track profile click
        requireContext().logAnalyticsEvent("profile_clicked", mapOf("source" to "user_dashboard"))
        onProfileClicked?.invoke()
    }

    /**
     * Register network callback to monitor connectivity changes in real-time
     */
    private fun registerNetworkCallback() {
        val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        
        // ConnectivityManager calls these on its own thread, hence runOnUiThread.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Network available")
                activity?.runOnUiThread {
                    updateConnectionStatus()
                }
            }
            
            override fun onLost(network: Network) {
                Log.d(TAG, "Network lost")
                // This is the only network event that also updates the buttons. The other two
                // change the status text only; the socket connection observer covers reconnects.
                activity?.runOnUiThread {
                    updateConnectionStatus()
                    updateButtonStates()
                }
            }
            
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                Log.d(TAG, "Network capabilities changed")
                activity?.runOnUiThread {
                    updateConnectionStatus()
                }
            }
        }
        
        // Only networks with internet capability trigger the callbacks above.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        
        try {
            // On failure the field stays set. The later unregister call then throws, and that is
            // caught and logged.
            connectivityManager.registerNetworkCallback(request, networkCallback!!)
            Log.d(TAG, "Network callback registered")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register network callback: ${e.message}")
        }
    }
    
    /**
     * Unregister network callback
     */
    private fun unregisterNetworkCallback() {
        // Runs from onDestroyView, where the fragment is still attached, so requireContext
        // succeeds.
        networkCallback?.let {
            try {
                val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connectivityManager.unregisterNetworkCallback(it)
                Log.d(TAG, "Network callback unregistered")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to unregister network callback: ${e.message}")
            }
        }
        // Nulled so a second unregister is a no-op.
        networkCallback = null
    }

    companion object {
        private const val TAG = "UserDashboardFragment"
    }
}
