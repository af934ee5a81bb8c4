/*
 * Checks the profile screen as a volunteer registered through Backend. openProfileOfVolunteer
 * stores the session, launches and taps the profile button. One test compares the shown fields
 * with the login response and preferences, then flips the video switch. It goes back through the
 * toolbar and reopens the profile to see the switch restored. The other logs out and expects every
 * preference gone.
 */
package com.dravinex.camera

import android.os.Looper
import android.widget.ImageButton
import android.widget.TextView
import com.cameranewvision.R
import com.dravinex.camera.models.UserRole
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 5: the profile screen, opened from the dashboard. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest() {

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Returns the account id from the login JSON's user object for the id field check. It fails
     * early if the profile button did not lead to ProfileFragment.
     */
    private fun openProfileOfVolunteer(): Int {
        val login = Backend.register(Backend.newEmail("profile"), "pw-1", "Paula", volunteer = true)
        storeSession(login, UserRole.VOLUNTEER)
        launch()
        click(R.id.profile_button)
        assertTrue("profile expected, got $screen", screen is ProfileFragment)
        return login.getJSONObject("user").getInt("id")
    }

    @Test
    fun profileShowsUserSavesSwitchAndGoesBack() {
        val id = openProfileOfVolunteer()

        assertEquals("Paula", text(R.id.profile_name_text))
        assertEquals(prefs.getString("user_email", null), text(R.id.profile_email_text))
        assertEquals("Volunteer", text(R.id.profile_role_text))
        assertEquals("$id", text(R.id.profile_user_id_text))
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName, text(R.id.app_version_text))

        click(R.id.bidirectional_video_switch)
        assertTrue(prefs.getBoolean("bidirectional_video", false))

        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        // Runs the queued back navigation before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("dashboard expected, got $screen", screen is VolunteerDashboardFragment)

        // Reopening builds a new profile view, so a checked switch here must come from the stored
        // bidirectional_video value.
        click(R.id.profile_button)
        assertTrue("switch read back", activity.findViewById<SwitchMaterial>(R.id.bidirectional_video_switch).isChecked)
    }

    @Test
    fun logoutClearsPreferencesAndShowsRoleSelection() {
        openProfileOfVolunteer()
        click(R.id.logout_button)

        assertTrue("role selection expected, got $screen", screen is RoleSelectionFragment)
        // An empty map means logout removed every key, the role included, which matches the role
        // selection screen asserted above.
        assertEquals(emptyMap<String, Any>(), prefs.all)
    }
}
