/*
 * Registers a new account through the API while the register button is locked and a progress bar
 * shows, then stores the returned tokens and user fields in the fragment's shared preferences.
 * Volunteers go on to FCM token upload and volunteer registration; other roles get a success toast
 * and the login-success callback. Failures surface as toasts, and the finally block restores the
 * controls in every outcome.
 */
package com.dravinex.camera

import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.cameranewvision.R
import com.google.android.material.button.MaterialButton
import com.dravinex.camera.models.AuthResponse
import com.dravinex.camera.models.RegisterRequest
import com.dravinex.camera.models.UserRole
import kotlinx.coroutines.CancellationException
import network.ApiClient

internal suspend fun registerRequest(
    btnRegister: com.google.android.material.button.MaterialButton,
    progressBar: ProgressBar,
    name: String,
    email: String,
    password: String,
    fragment: LoginFragment
) {
    try {
        // Disabling the button first blocks duplicate submissions while the request is in flight.
        btnRegister.isEnabled = false
        progressBar.visibility = View.VISIBLE

        val response = ApiClient.apiService.register(
            RegisterRequest(email, password, name)
        )

        Log.d("LoginFragment", "Register response code: ${response.code()}")
        Log.d("LoginFragment", "Register response successful: ${response.isSuccessful}")
        Log.d("LoginFragment", "Register response body null: ${response.body() == null}")

        // Both checks are needed: a 2xx response can still carry no body, and that case goes to
        // the failure branch instead of reaching the !! below.
        if (response.isSuccessful && response.body() != null) {
            val authResponse: AuthResponse = response.body()!!

            Log.d("LoginFragment", "AccessToken received")
            Log.d("LoginFragment", "RefreshToken received")
            Log.d("LoginFragment", "User ID: ${authResponse.user.id}")

            // Save tokens and user data
            fragment.prefsManager.prefs.edit().putString("auth_token", authResponse.accessToken).apply()
            fragment.prefsManager.prefs.edit().putString("refresh_token", authResponse.refreshToken).apply()
            fragment.prefsManager.prefs.edit().putInt("user_id", authResponse.user.id).apply()
            fragment.prefsManager.prefs.edit().putString("user_email", authResponse.user.email).apply()
            fragment.prefsManager.prefs.edit().putString("user_name", authResponse.user.full_name).apply()
            // The stored role comes from the form selection, not from the server; with no role
            // selected, a null name is passed as the value.
            fragment.prefsManager.prefs.edit().putString("user_role", fragment.selectedRole?.name).apply()

            // Handle volunteer registration
            if (fragment.selectedRole == UserRole.VOLUNTEER) {
                fragment.uploadFcmToken()
                fragment.registerAsVolunteer()
            } else {
                Toast.makeText(fragment.requireContext(), com.cameranewvision.R.string.success_register, Toast.LENGTH_SHORT).show()
                fragment.onLoginSuccess?.invoke()
            }
        } else {
            Log.e("LoginFragment", "Register failed - response not successful or body is null")
            // The error body is read only for logging, and the user sees a fixed message.
            val errorBody = response.errorBody()?.string()
            Log.e("LoginFragment", "Error body: $errorBody")
            Toast.makeText(fragment.requireContext(), com.cameranewvision.R.string.error_register_failed, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // A screen left mid-request cancels it: nothing is shown then
        if (e is CancellationException) throw e
        // Any other exception is reported as a network error, even if it is not network-related.
        Log.e("LoginFragment", "Register exception", e)
        Toast.makeText(fragment.requireContext(), com.cameranewvision.R.string.error_network, Toast.LENGTH_LONG).show()
    } finally {
        // Runs on success, failure and cancellation alike, so the form is never left locked.
        btnRegister.isEnabled = true
        progressBar.visibility = View.GONE
    }
}
