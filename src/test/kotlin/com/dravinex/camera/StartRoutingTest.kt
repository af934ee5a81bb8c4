package com.dravinex.camera

import android.os.Looper
import android.view.View
import com.cameranewvision.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartRoutingTest {

    @Test
    fun freshInstallShowsRoleSelection() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val shown = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue("role selection expected, got $shown", shown is RoleSelectionFragment)
        assertNotNull(activity.findViewById<View>(R.id.volunteer_card))
        assertNotNull(activity.findViewById<View>(R.id.user_card))
    }
}
