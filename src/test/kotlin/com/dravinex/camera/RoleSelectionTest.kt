package com.dravinex.camera

import com.cameranewvision.R
import com.dravinex.camera.models.UserRole
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2: role selection opens login for the chosen role and stores the role. */
@RunWith(RobolectricTestRunner::class)
class RoleSelectionTest : AppTest() {

    @Test
    fun volunteerCardOpensLoginForVolunteer() {
        launch()
        click(R.id.volunteer_card)

        val login = screen as LoginFragment
        assertEquals(UserRole.VOLUNTEER, login.selectedRole)
        assertEquals("VOLUNTEER", prefs.getString("user_role", null))
    }
}
