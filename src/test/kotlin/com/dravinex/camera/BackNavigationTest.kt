/*
 * Drives MainActivity under Robolectric and checks that each back press, sent through
 * onBackPressed with the main looper drained, moves one screen up and that a press on the root
 * screen finishes the activity. The tests use AppTest's launch, click, screen and storeSession
 * helpers, and the second test stores a signed-in user first so that the launch lands on the user
 * dashboard.
 */
package com.dravinex.camera

import com.cameranewvision.R
import com.dravinex.camera.models.UserRole
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 6: back from each screen, through MainActivity.onBackPressed. */
@RunWith(RobolectricTestRunner::class)
class BackNavigationTest : AppTest() {

    private fun back() {
        activity.onBackPressed()
        // Draining the main looper lets the queued fragment change run before the test reads
        // screen.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun loginBackToRoleSelectionThenBackFinishes() {
        launch()
        click(R.id.volunteer_card)
        assertTrue(screen is LoginFragment)

        back()
        assertTrue("role selection expected, got $screen", screen is RoleSelectionFragment)
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun profileBackToDashboardThenBackFinishes() {
        storeSession(Backend.register(Backend.newEmail("back"), "pw-1", "Bo"), UserRole.USER_NEEDING_HELP)
        launch()
        click(R.id.profile_button)
        assertTrue(screen is ProfileFragment)

        back()
        assertTrue("user dashboard expected, got $screen", screen is UserDashboardFragment)
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }
}
