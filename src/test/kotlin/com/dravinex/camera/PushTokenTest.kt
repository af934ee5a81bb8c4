/*
 * Checks when the cached push token reaches Backend. It goes up at launch for a stored volunteer
 * session and after a volunteer logs in, but never for a user needing help. A 401 from Backend
 * must not be logged as success. With no cached token the fetch fails, and both MainActivity and
 * LoginFragment must log that and carry on. Uploads are asynchronous, so results are polled from
 * the account's fcmToken with waitFor.
 */
package com.dravinex.camera

import com.cameranewvision.R
import com.dravinex.camera.models.UserRole
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 16: the push token goes to the stand-in for a volunteer, at start and after login. */
@RunWith(RobolectricTestRunner::class)
class PushTokenTest : AppTest() {

    /**
     * Maps a JSON null fcmToken to Kotlin null; the !! throws if Backend has no such account.
     */
    private fun fcmToken(email: String) = Backend.account(email)!!.let { if (it.isNull("fcmToken")) null else it.getString("fcmToken") }

    @Test
    fun volunteerTokenUploadedAtStart() {
        val email = Backend.newEmail("push-start")
        storeSession(Backend.register(email, "pw-1", "Val", volunteer = true), UserRole.VOLUNTEER)
        cachePushToken("push-token-start")
        launch()

        waitFor("token on the stand-in") { fcmToken(email) == "push-token-start" }
    }

    @Test
    fun volunteerTokenUploadedAfterLogin() {
        val email = Backend.newEmail("push-login")
        Backend.register(email, "pw-1", "Val", volunteer = true)
        cachePushToken("push-token-login")
        launch()
        click(R.id.volunteer_card)
        type(R.id.email_input, email)
        type(R.id.password_input, "pw-1")
        click(R.id.submit_button)

        waitFor("token on the stand-in") { fcmToken(email) == "push-token-login" }
        assertTrue(screen is VolunteerDashboardFragment)
    }

    @Test
    fun refusedUploadAtStartIsNotLoggedAsDone() {
        storeSession(Backend.register(Backend.newEmail("push-refused"), "pw-1", "Val", volunteer = true), UserRole.VOLUNTEER)
        // no role stored, so role selection shows and no socket refuses the token before the upload
        prefs.edit().putString("auth_token", "expired").remove("user_role").commit()
        cachePushToken("push-token-refused")
        launch()

        // The 401 is Backend refusing the "expired" token written above.
        waitFor("refusal logged") { logged("FcmTokenUploader", "Failed to upload FCM token: 401") }
        // Leaves time for a wrongly logged success to appear before its absence is asserted.
        settle(300)
        assertFalse("a refused upload logged as done", logged("MainActivity", "FCM token uploaded to server on app start"))
    }

    @Test
    fun userTokenNotUploaded() {
        val email = Backend.newEmail("push-user")
        storeSession(Backend.register(email, "pw-1", "Ulf"), UserRole.USER_NEEDING_HELP)
        cachePushToken("push-token-user")
        launch()

        waitFor("upload skipped") { logged("MainActivity", "FCM token upload skipped") }
        // The same pause lets a late upload land on the account before fcmToken is checked for
        // null.
        settle(300)
        assertNull(fcmToken(email))
    }

    @Test
    fun unreachableTokenServiceTakesLoggedFailurePath() {
        val email = Backend.newEmail("push-none")
        Backend.register(email, "pw-1", "Val", volunteer = true)
        // A role stored without a session opens login for that role, so the form is filled without
        // picking a card. No token is cached here, so every token fetch fails.
        prefs.edit().putString("user_role", UserRole.VOLUNTEER.name).commit()
        launch()
        waitFor("failure logged at start") { logged("MainActivity", "Failed to get FCM token") }

        type(R.id.email_input, email)
        type(R.id.password_input, "pw-1")
        click(R.id.submit_button)
        waitFor("failure logged after login") { logged("LoginFragment", "Failed to get FCM token") }
        assertTrue(screen is VolunteerDashboardFragment)
        // The failed fetch must leave the activity running rather than closing it.
        assertFalse(activity.isFinishing)
        assertNull(fcmToken(email))
    }
}
