/*
 * Shows one form that switches between signing in and creating an account, checks the fields
 * locally, and then starts the matching request in a coroutine on the fragment's lifecycle scope.
 * The isRegisterMode flag decides which request runs, and whether the name field is shown and
 * required. The inflated root view is held only between onCreateView and onDestroyView.
 * prefsManager is created in onCreateView, so registerAsVolunteer and uploadFcmToken, which read
 * auth values from it, must run after that. Success is reported through onLoginSuccess, which the
 * host sets beforehand.
 */
package com.dravinex.camera

import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.cameranewvision.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import network.ApiClient
import com.dravinex.camera.models.FcmTokenRequest
import ice.PreferencesManager

class LoginFragment : Fragment() {

    companion object {
        private const val TAG = "LoginFragment"
    }

    /**
     * Holds the plain inflated root view, not a generated binding class. The binding getter throws
     * if it is used before onCreateView or after onDestroyView.
     */
    private var _binding: View? = null
    private val binding get() = _binding!!

    /**
     * False means sign-in mode, and only a tap on the toggle text flips it. It is not saved in the
     * instance state, so a recreated fragment starts in sign-in mode.
     */
    private var isRegisterMode = false
    /**
     * While this is null, a successful volunteer registration informs no one.
     */
    var onLoginSuccess: (() -> Unit)? = null
    /**
     * It is assigned in onCreateView, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var prefsManager: PreferencesManager
    /**
     * Sent with login and stored as the user's role. VOLUNTEER triggers a second call on
     * registration that registers the new account as a volunteer.
     */
    internal var selectedRole: com.dravinex.camera.models.UserRole? = null

    fun setOnLoginSuccessListener(listener: () -> Unit) {
        onLoginSuccess = listener
    }

    fun setSelectedRole(role: com.dravinex.camera.models.UserRole) {
        selectedRole = role
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = inflater.inflate(R.layout.fragment_login, container, false)
        prefsManager = PreferencesManager(requireContext())
        return binding
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view reference is dropped so the destroyed view hierarchy is not kept alive. Any
        // later use of binding throws.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so coming back to this screen logs another screen view.
        FirebaseAnalytics.getInstance(requireContext()).logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW,
            Bundle().apply { putString(FirebaseAnalytics.Param.SCREEN_NAME, "login") }
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These views are looked up once and captured by the click listeners below, so they belong
        // to this view instance only.
        val emailLayout = view.findViewById<TextInputLayout>(R.id.email_layout)
        val emailInput = view.findViewById<TextInputEditText>(R.id.email_input)
        val passwordLayout = view.findViewById<TextInputLayout>(R.id.password_layout)
        val passwordInput = view.findViewById<TextInputEditText>(R.id.password_input)
        val nameLayout = view.findViewById<TextInputLayout>(R.id.name_layout)
        val nameInput = view.findViewById<TextInputEditText>(R.id.name_input)
        val submitButton = view.findViewById<MaterialButton>(R.id.submit_button)
        val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
        val toggleModeText = view.findViewById<TextView>(R.id.toggle_mode_text)

        submitButton.setOnClickListener {
            val email = emailInput.text.toString().trim()
            // The password is trimmed as well, so " abc " is checked and sent as "abc", and a
            // password made only of spaces becomes empty.
            val password = passwordInput.text.toString().trim()
            // The name is read in both modes, but it is only required and used when registering.
            val name = nameInput.text.toString().trim()

            // Validation sets or clears the error on all three layouts before it returns, so one
            // tap flags every bad field at once.
            if (validateInputs(email, password, name, emailLayout, passwordLayout, nameLayout)) {
                if (isRegisterMode) {
                    register(email, password, name, submitButton, progressBar)
                } else {
                    login(email, password, submitButton, progressBar)
                }
            }
        }

        toggleModeText.setOnClickListener {
            // Errors already shown are not cleared here. They stay until the next submit checks
            // the fields again.
            isRegisterMode = !isRegisterMode
            updateUIMode(nameLayout, submitButton, toggleModeText)
        }
    }

    private fun validateInputs(
        email: String,
        password: String,
        name: String,
        emailLayout: TextInputLayout,
        passwordLayout: TextInputLayout,
        nameLayout: TextInputLayout
    ): Boolean {
        // No check returns early, so each field is checked and its error updated no matter how
        // earlier checks turned out.
        var isValid = true

        if (email.isEmpty()) {
            emailLayout.error = getString(R.string.error_empty_email)
            isValid = false
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailLayout.error = getString(R.string.error_invalid_email)
            isValid = false
        } else {
            emailLayout.error = null
        }

        // Only emptiness is checked here, with no length or strength rule.
        if (password.isEmpty()) {
            passwordLayout.error = getString(R.string.error_empty_password)
            isValid = false
        } else {
            passwordLayout.error = null
        }

        // In sign-in mode the name error is always cleared, so the hidden, empty name field never
        // blocks a login.
        if (isRegisterMode && name.isEmpty()) {
            nameLayout.error = getString(R.string.error_empty_name)
            isValid = false
        } else {
            nameLayout.error = null
        }

        return isValid
    }

    private fun updateUIMode(
        nameLayout: TextInputLayout,
        submitButton: MaterialButton,
        toggleModeText: TextView
    ) {
        // Visibility and both labels follow the flag, so this must run after every toggle to keep
        // the screen in step with the mode.
        if (isRegisterMode) {
            nameLayout.visibility = View.VISIBLE
            submitButton.text = getString(R.string.register_button)
            toggleModeText.text = getString(R.string.have_account_login)
        } else {
            nameLayout.visibility = View.GONE
            submitButton.text = getString(R.string.login_button)
            toggleModeText.text = getString(R.string.no_account_register)
        }
    }

    private fun login(email: String, password: String, submitButton: MaterialButton, progressBar: ProgressBar) {
        // This is the fragment's own scope, not the view's, so leaving the view alone does not
        // cancel the request. Destroying the fragment does.
        lifecycleScope.launch {
            loginRequest(submitButton, progressBar, email, password)
        }
    }

    private fun register(email: String, password: String, name: String, submitButton: MaterialButton, progressBar: ProgressBar) {
        lifecycleScope.launch {
            // Unlike login, the register request is also handed the fragment itself.
            registerRequest(submitButton, progressBar, name, email, password, this@LoginFragment)
        }
    }

    suspend fun registerAsVolunteer() {
        // Any failure, including a thrown network error, ends in a toast only, unless the screen was
        // left meanwhile. The account created above stays signed in.
        try {
            // The stored header is sent exactly as prefsManager returns it. uploadFcmToken builds
            // its "Bearer " prefix by hand instead.
            val token = prefsManager.getAuthHeader()
            val response = ApiClient.apiService.registerAsVolunteer(token)
            if (response.isSuccessful) {
                // The volunteer flag is stored locally only after the server accepts the request,
                // and only then is onLoginSuccess called. On a failed response the host is not
                // told.
                prefsManager.prefs.edit().putBoolean("is_volunteer", true).apply()
                Toast.makeText(requireContext(), R.string.success_register, Toast.LENGTH_SHORT).show()
                onLoginSuccess?.invoke()
            } else {
                Toast.makeText(requireContext(), "Failed to register as volunteer", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops normally instead of being
            // shown as a network error.
            if (e is CancellationException) throw e
            Toast.makeText(requireContext(), R.string.error_network, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * This returns at once. The token arrives later in the task's completion listener, which
     * Firebase runs on the main thread by default.
     */
    internal fun uploadFcmToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // A successful task carries the token as its result.
                val fcmToken = task.result
                Log.d(TAG, "Got FCM token: $fcmToken")
                // A fresh scope not tied to the fragment, so the upload can finish after the
                // screen is gone. IO is used for the network call; a failed call is only logged.
                CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> Log.e(TAG, "Failed to upload FCM token: ${e.message}", e) }).launch {
                    // Without a stored auth token the upload is skipped silently, and the fresh
                    // FCM token is not kept anywhere for a later retry.
                    val token = prefsManager.getAuthToken() ?: return@launch
                    val request = FcmTokenRequest(token = fcmToken)
                    val response = ApiClient.apiService.updateFcmToken("Bearer $token", request)
                    if (response.isSuccessful) {
                        Log.d(TAG, "FCM token uploaded successfully")
                    } else {
                        // Only the HTTP status is logged, and no retry is made.
                        Log.e(TAG, "Failed to upload FCM token: ${response.code()}")
                    }
                }
            } else {
                // Failing to obtain the token is only logged, and nothing is uploaded.
                Log.e(TAG, "Failed to get FCM token", task.exception)
            }
        }
    }
}
