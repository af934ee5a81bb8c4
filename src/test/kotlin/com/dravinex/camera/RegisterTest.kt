/*
 * Exercises the registration form. openRegister launches the app, picks a role card and toggles
 * login into register mode. submit fills name, email and password and presses submit. Successful
 * cases check the account Backend created, its volunteer flag, the stored role, the success toast
 * and that exactly one dashboard is created. Invalid input must set the matching field error and
 * leave Backend's account count unchanged. A taken email shows the failure toast and stores no
 * token.
 */
package com.dravinex.camera

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.cameranewvision.R
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 3: registering from the login screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RegisterTest : AppTest() {

    private fun openRegister(card: Int) {
        launch()
        click(card)
        // The login screen opens in login mode, so this single toggle switches to register mode;
        // the later toggle in fieldErrorsShowAndNothingIsSent switches back.
        click(R.id.toggle_mode_text)
    }

    private fun submit(name: String, email: String, password: String) {
        type(R.id.name_input, name)
        type(R.id.email_input, email)
        type(R.id.password_input, password)
        click(R.id.submit_button)
    }

    private fun error(layout: Int) = activity.findViewById<TextInputLayout>(layout).error?.toString()

    @Test
    fun volunteerRegistersOnStandInAndLandsOnDashboardOnce() {
        openRegister(R.id.volunteer_card)
        var dashboards = 0
        // Counts creations of either dashboard; false keeps the callback to this manager's own
        // fragments, not their children.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
                if (f is VolunteerDashboardFragment || f is UserDashboardFragment) dashboards++
            }
        }, false)
        val email = Backend.newEmail("reg-vol")
        submit("Vera Volunteer", email, "secret-42")

        waitFor("volunteer dashboard") { screen is VolunteerDashboardFragment }
        val account = Backend.account(email)!!
        assertEquals("Vera Volunteer", account.getString("name"))
        assertTrue("registered as volunteer on the stand-in", account.getBoolean("isVolunteer"))
        // Logging in directly with the typed password proves the form sent it unchanged; the first
        // element of the result is the HTTP status.
        val login = Backend.call("POST", "api/auth/login", JSONObject().put("email", email).put("password", "secret-42"))
        assertEquals("the typed password is the account's", 200, login.first)
        assertEquals(app.getString(R.string.success_register), ShadowToast.getTextOfLatestToast())
        // Gives a duplicate dashboard creation time to happen before the count is checked.
        settle(500)
        assertEquals("dashboard shown once", 1, dashboards)
    }

    @Test
    fun userRegistersAndLandsOnUserDashboardNotAsVolunteer() {
        openRegister(R.id.user_card)
        val email = Backend.newEmail("reg-user")
        submit("Uma User", email, "secret-42")

        waitFor("user dashboard") { screen is UserDashboardFragment }
        assertFalse(Backend.account(email)!!.getBoolean("isVolunteer"))
        assertEquals("USER_NEEDING_HELP", prefs.getString("user_role", null))
    }

    @Test
    fun fieldErrorsShowAndNothingIsSent() {
        openRegister(R.id.user_card)
        // Taken before any submit; an equal count at the end means no registration reached
        // Backend.
        val accounts = Backend.state().getJSONArray("accounts").length()
        val email = Backend.newEmail("reg-invalid")

        // Each submit fixes the previous fault and introduces the next. Empty name, then empty
        // email, then malformed email, then empty password, so each check sees exactly one bad
        // field.
        submit("", email, "pw")
        assertEquals(app.getString(R.string.error_empty_name), error(R.id.name_layout))
        submit("Ned", "", "pw")
        assertEquals(app.getString(R.string.error_empty_email), error(R.id.email_layout))
        submit("Ned", "not-an-email", "pw")
        assertEquals(app.getString(R.string.error_invalid_email), error(R.id.email_layout))
        submit("Ned", email, "")
        assertEquals(app.getString(R.string.error_empty_password), error(R.id.password_layout))
        // The name error from the first submit is cleared once a name is given.
        assertNull(error(R.id.name_layout))

        // login mode: the name is not asked for, email and password are
        click(R.id.toggle_mode_text)
        // In login mode all-empty fields flag email and password but leave the name without an
        // error.
        submit("", "", "")
        assertNull(error(R.id.name_layout))
        assertEquals(app.getString(R.string.error_empty_email), error(R.id.email_layout))
        assertEquals(app.getString(R.string.error_empty_password), error(R.id.password_layout))

        settle(300)
        assertTrue(screen is LoginFragment)
        assertNull(Backend.account(email))
        assertEquals("nothing reached the stand-in", accounts, Backend.state().getJSONArray("accounts").length())
    }

    @Test
    fun takenEmailShowsRegisterFailedAndStays() {
        val email = Backend.newEmail("reg-taken")
        // The first registration holds the email; the second attempt must not replace its name.
        Backend.register(email, "pw-1", "First")
        openRegister(R.id.user_card)
        submit("Second", email, "pw-2")

        waitFor("failure toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_register_failed) }
        assertTrue(screen is LoginFragment)
        // No auth token stored shows the failed attempt started no session.
        assertNull(prefs.getString("auth_token", null))
        assertEquals("First", Backend.account(email)!!.getString("name"))
    }
}
