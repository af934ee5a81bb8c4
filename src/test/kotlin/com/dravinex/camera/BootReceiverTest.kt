/*
 * Sends boot and package-replaced broadcasts to the app under Robolectric and reads which service,
 * if any, the app started on each. The volunteer flags are written straight into the app's shared
 * preferences beforehand. At SDK 33, a stored available volunteer gets CallListenerService for all
 * three actions and a non-volunteer gets none. In the test without a Config override, no service
 * starts even for a volunteer.
 */
package com.dravinex.camera

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dravinex.camera.service.CallListenerService
import ice.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 17: BootReceiver starts the call listener after boot or update, up to API 33. */
@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * commit writes synchronously, so the receiver reads these values. Availability is always true
     * here, so only is_volunteer varies between cases.
     */
    private fun stored(volunteer: Boolean) = app.getSharedPreferences(PreferencesManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
        .putBoolean("is_volunteer", volunteer).putBoolean("volunteer_availability", true).commit()

    /** The host's broadcast; returns the service the app started on it, if any. */
    private fun broadcast(action: String): String? {
        // Without this, a service started by an earlier broadcast in the loop would still be
        // queued and could satisfy the next assertion.
        shadowOf(app).clearStartedServices()
        // Setting the package keeps delivery to this app's own receivers.
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // Null when the broadcast started no service.
        return shadowOf(app).nextStartedService?.component?.className
    }

    @Test
    @Config(sdk = [33])
    fun availableVolunteerListensAfterBootUpdateAndLockedBootAt33ButUserDoesNot() {
        stored(volunteer = true)
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_LOCKED_BOOT_COMPLETED)) {
            assertEquals(action, CallListenerService::class.java.name, broadcast(action))
        }
        stored(volunteer = false)
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED))
    }

    @Test
    fun nothingStartsAt35() {
        stored(volunteer = true)
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED))
    }
}
