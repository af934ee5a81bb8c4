/*
 * Sends the email and password with an account type taken from the selected role. On a successful
 * response it stores the tokens and user details in preferences, then signals success. The
 * controls are locked during the request and unlocked in finally whatever the outcome.
 */
package com.dravinex.camera

import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.cameranewvision.R
import com.google.android.material.button.MaterialButton
import com.dravinex.camera.models.LoginRequest
import com.dravinex.camera.models.UserRole
import kotlinx.coroutines.CancellationException
import network.ApiClient

suspend fun LoginFragment.loginRequest(
    loginButton: MaterialButton,
    progressBar: ProgressBar,
    email: String,
    password: String
) {
    try {
        // Disabled first so repeated taps can't send overlapping login requests.
        loginButton.isEnabled = false
        progressBar.visibility = View.VISIBLE

        // A null or any other role falls to the else branch, so the account type defaults to
        // "user".
        val accountType = when (selectedRole) {
            UserRole.USER_NEEDING_HELP -> "user"
            UserRole.VOLUNTEER -> "volunteer"
            else -> "user"
        }

        val request = LoginRequest(email, password, accountType)
        val response = ApiClient.apiService.login(request)

        Log.d("LoginFragment", "Login response code: ${response.code()}")
        Log.d("LoginFragment", "Login response successful: ${response.isSuccessful}")
        Log.d("LoginFragment", "Login response body null: ${response.body() == null}")

        // Both checks are needed: a 2xx response with no body is treated as a failure.
        if (response.isSuccessful && response.body() != null) {
            val loginData = response.body()!!
            Log.d("LoginFragment", "AccessToken: [redacted]")
            Log.d("LoginFragment", "RefreshToken: [redacted]")
            Log.d("LoginFragment", "User ID: ${loginData.user.id}")

            // Each key gets its own apply, which updates memory at once and writes to disk in the
            // background.
            prefsManager.prefs.edit().putString("auth_token", loginData.accessToken).apply()
            prefsManager.prefs.edit().putString("refresh_token", loginData.refreshToken).apply()
            prefsManager.prefs.edit().putInt("user_id", loginData.user.id).apply()
            prefsManager.prefs.edit().putString("user_email", loginData.user.email).apply()
            prefsManager.prefs.edit().putString("user_name", loginData.user.full_name).apply()
            // Stores the role picked on screen, not one from the server; a null role removes the
            // key.
            prefsManager.prefs.edit().putString("user_role", selectedRole?.name).apply()
            prefsManager.prefs.edit().putBoolean("is_volunteer", loginData.isVolunteer).apply()

            Log.d("LoginFragment", "isVolunteer from server: ${loginData.isVolunteer}")
            // The token upload depends on the server's volunteer flag, not on the role selected on
            // screen.
            if (loginData.isVolunteer) {
                uploadFcmToken()
            }
            Toast.makeText(requireContext(), R.string.success_login, Toast.LENGTH_SHORT).show()
            onLoginSuccess?.invoke()
        } else {
            Log.e("LoginFragment", "Login failed - response not successful or body is null")
            // The error body is read only for the log; the user sees a generic message.
            val errorBody = response.errorBody()?.string()
            Log.e("LoginFragment", "Error body: $errorBody")
            Toast.makeText(requireContext(), R.string.error_login_failed, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // A screen left mid-request cancels it: nothing is shown then
        if (e is CancellationException) throw e
        // Anything else thrown in the try block, including during storage or the token upload,
        // ends here with the same network message.
        Log.e("LoginFragment", "Login exception", e)
        Toast.makeText(requireContext(), R.string.error_network, Toast.LENGTH_LONG).show()
    } finally {
        // Runs on success, failure and cancellation alike, so the button comes back enabled in
        // every case.
        loginButton.isEnabled = true
        progressBar.visibility = View.GONE
    }
}
