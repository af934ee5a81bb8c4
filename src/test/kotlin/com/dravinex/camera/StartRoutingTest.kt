/*
 * Covers how MainActivity picks its first screen from what is stored before launch. With nothing
 * stored it shows role selection with both cards. A stored volunteer or user session opens that
 * role's dashboard. A stored role without a session opens login preset to that role.
 */
package com.dravinex.camera

import android.view.View
import com.cameranewvision.R
import com.dravinex.camera.models.UserRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the start screen MainActivity.onCreate picks from the stored session and role. */
@RunWith(RobolectricTestRunner::class)
class StartRoutingTest : AppTest() {

    @Test
    fun freshInstallShowsRoleSelection() {
        launch()

        assertTrue("role selection expected, got $screen", screen is RoleSelectionFragment)
        assertNotNull(activity.findViewById<View>(R.id.volunteer_card))
        assertNotNull(activity.findViewById<View>(R.id.user_card))
    }

    @Test
    fun loggedInVolunteerGetsVolunteerDashboard() {
        val email = Backend.newEmail("start-vol")
        storeSession(Backend.register(email, "pw-1", "Vera", volunteer = true), UserRole.VOLUNTEER)
        launch()

        assertTrue("volunteer dashboard expected, got $screen", screen is VolunteerDashboardFragment)
    }

    @Test
    fun loggedInUserGetsUserDashboard() {
        val email = Backend.newEmail("start-user")
        storeSession(Backend.register(email, "pw-1", "Uma"), UserRole.USER_NEEDING_HELP)
        launch()

        assertTrue("user dashboard expected, got $screen", screen is UserDashboardFragment)
    }

    @Test
    fun loggedOutWithStoredRoleGetsLoginForThatRole() {
        // Only the role is written; with no auth token the start counts as logged out.
        prefs.edit().putString("user_role", UserRole.VOLUNTEER.name).commit()
        launch()

        val login = screen as LoginFragment
        assertEquals(UserRole.VOLUNTEER, login.selectedRole)
    }
}
