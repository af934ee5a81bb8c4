/*
 * Logs in through the login screen against the test backend and checks the stored session, the
 * wrong-password path, and pressing back while the request is in flight. The logIn helper starts
 * from role selection, picks the user card and submits the form. That is why the stored role is
 * USER_NEEDING_HELP.
 */
package com.dravinex.camera

import android.view.View
import com.cameranewvision.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 4: logging in from the login screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {

    private fun logIn(email: String, password: String) {
        launch()
        click(R.id.user_card)
        type(R.id.email_input, email)
        type(R.id.password_input, password)
        click(R.id.submit_button)
    }

    @Test
    fun loginStoresTokensAndUserAndLandsOnDashboard() {
        val email = Backend.newEmail("login")
        val id = Backend.register(email, "right-pw", "Lena").getJSONObject("user").getInt("id")
        logIn(email, "right-pw")

        waitFor("user dashboard") { screen is UserDashboardFragment }
        assertEquals(app.getString(R.string.success_login), ShadowToast.getTextOfLatestToast())
        val token = prefs.getString("auth_token", null)
        // A follow-up request to the ICE endpoint, sent with the stored token, must return 200.
        assertEquals("the stored token is accepted by the stand-in", 200,
            Backend.call("GET", "api/ice-servers", auth = "Bearer $token").first)
        assertTrue(prefs.getString("refresh_token", null)!!.isNotEmpty())
        assertEquals(id, prefs.getInt("user_id", -1))
        assertEquals(email, prefs.getString("user_email", null))
        assertEquals("Lena", prefs.getString("user_name", null))
        assertEquals("USER_NEEDING_HELP", prefs.getString("user_role", null))
    }

    @Test
    fun wrongPasswordShowsFailureToastAndStays() {
        val email = Backend.newEmail("login-wrong")
        Backend.register(email, "right-pw", "Lena")
        logIn(email, "wrong-pw")

        waitFor("failure toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_login_failed) }
        assertTrue(screen is LoginFragment)
        assertNull(prefs.getString("auth_token", null))
        // After a failure the submit button must be enabled again so the user can retry.
        assertTrue("submit enabled again", activity.findViewById<android.view.View>(R.id.submit_button).isEnabled)
    }

    @Test
    fun backWhileLoggingInLeavesQuietly() {
        val email = Backend.newEmail("login-back")
        Backend.register(email, "right-pw", "Lena")
        // Swaps the thread's uncaught-exception handler to collect crashes from an answer that
        // arrives after the screen is gone. The finally block restores the previous handler.
        val crashes = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        thread.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            launch()
            click(R.id.user_card)
            type(R.id.email_input, email)
            type(R.id.password_input, "right-pw")
            activity.findViewById<View>(R.id.submit_button).performClick()
            // back before the answer is handled
            activity.onBackPressed()
            activity.supportFragmentManager.executePendingTransactions()
            // Gives the login response time to arrive and be handled after the back press.
            settle(1000)
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        assertEquals(emptyList<Throwable>(), crashes)
        assertFalse("no error for a request the user left", ShadowToast.showedToast(app.getString(R.string.error_network)))
        // Back from the login form returns to role selection, with no network-error toast shown.
        assertTrue(screen is RoleSelectionFragment)
    }
}
