/*
 * Sends MainActivity a start_call intent and answers the runtime permission request it raises by
 * hand, because Robolectric shows no system dialog. With a stored volunteer session, bidirectional
 * video and the grants, the USB camera fragment appears only after the answer. When the
 * permissions are denied, the screen shown before the intent stays the very same instance and the
 * permissions-denied toast is shown. Session storage, prefs, start and the kept controller come
 * from CallTest.
 */
package com.dravinex.camera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.cameranewvision.R
import com.dravinex.camera.models.UserRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 10: the start-call intent opens the camera screen after the permission request. */
@RunWith(RobolectricTestRunner::class)
class CallIntentTest : CallTest() {

    private fun startCall(usb: Boolean) = Intent(app, MainActivity::class.java)
        .putExtra("action", "start_call").putExtra("call_id", "42").putExtra("use_usb_camera", usb)

    /** Answers the pending permission request as the system would, granting or denying all. */
    private fun answerPermissions(grant: Boolean): List<String> {
        // The shadow records the activity's last request, so the reply reuses its request code and
        // permission list.
        val asked = shadowOf(activity).lastRequestedPermission
        // Grants go into the shadow application first, so later permission checks agree with the
        // result array.
        if (grant) grantCallPermissions()
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
        shadowOf(Looper.getMainLooper()).idle()
        return asked.requestedPermissions.toList()
    }

    @Test
    fun startCallIntentOpensUsbCameraOnceGranted() {
        storeSession(volunteer("Vic"), UserRole.VOLUNTEER)
        prefs.edit().putBoolean("bidirectional_video", true).commit()
        start(startCall(usb = true))
        // Nothing is shown yet, because the activity waits on the permission answer.
        assertNull("nothing shown before the grant", screen)

        val asked = answerPermissions(grant = true)
        assertTrue(asked.containsAll(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)))
        assertTrue("USB camera expected, got $screen", screen is UsbCameraFragment)
    }

    @Test
    fun deniedPermissionsLeaveTheScreenAsItIs() {
        storeSession(volunteer("Vic"), UserRole.VOLUNTEER)
        start()
        val dashboard = screen
        assertTrue(dashboard is VolunteerDashboardFragment)

        // newIntent delivers the call to the activity that is already running, as when the app is
        // open.
        controller.newIntent(startCall(usb = false))
        answerPermissions(grant = false)
        // assertSame checks that it is the same fragment instance, not just the same type.
        assertSame(dashboard, screen)
        assertEquals(app.getString(R.string.permissions_denied), ShadowToast.getTextOfLatestToast())
    }
}
