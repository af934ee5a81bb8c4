/*
 * Exercises the volunteer dashboard against the Backend server. Each test stores a volunteer
 * session and a saved availability choice, starts the activity, and waits for the Backend to mark
 * the socket connected. Authorization and tokens are changed through Backend.admin; the dashboard
 * re-reads authorization after the activity is paused and resumed. The availability switch first
 * checks the overlay permission, then sends an HTTP update. Its success, 403, 401 and unreachable
 * outcomes are told apart by the switch, the saved preference, the status text, the logs and the
 * Backend's account record.
 */
package com.dravinex.camera

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cameranewvision.R
import com.dravinex.camera.models.UserRole
import com.google.android.material.switchmaterial.SwitchMaterial
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Job 11: the volunteer dashboard against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class VolunteerDashboardTest : CallTest() {

    /**
     * Reads through the current fragment's view, so it throws if there is no screen or its view is
     * not created yet.
     */
    private fun text(id: Int) = screen!!.requireView().findViewById<TextView>(id).text.toString()
    private val switch get() = activity.findViewById<SwitchMaterial>(R.id.availability_switch)
    /**
     * Server-side truth: the account record the Backend keeps, independent of the switch's state.
     */
    private fun available(login: JSONObject) = Backend.account(email(login))!!.getBoolean("available")
    /**
     * Only a dialog still showing counts, since the latest dialog may already be dismissed.
     */
    private fun dialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    private fun volunteerOnDashboard(available: Boolean = false): JSONObject {
        val login = volunteer("Vera")
        storeSession(login, UserRole.VOLUNTEER)
        // The saved availability is written before start so the dashboard begins from it.
        prefs.edit().putBoolean("volunteer_availability", available).commit()
        start()
        assertTrue("volunteer dashboard expected, got $screen", screen is VolunteerDashboardFragment)
        // Waits on the Backend's own connected flag rather than the UI, so tests act only once the
        // server holds the socket.
        waitFor("socket connected") { Backend.account(email(login))!!.getBoolean("connected") }
        return login
    }

    /**
     * Flips the account's authorization on the Backend; the app sees it only when it next asks.
     */
    private fun authorize(login: JSONObject, authorized: Boolean) =
        Backend.admin("authorize", JSONObject().put("email", email(login)).put("authorized", authorized))

    @Test
    fun welcomeStatusAndAuthorizationCardFollowStandIn() {
        ShadowSettings.setCanDrawOverlays(true)
        val login = volunteerOnDashboard(available = true)
        assertEquals("Welcome, Vera", text(R.id.welcome_text))
        val card = activity.findViewById<View>(R.id.authorization_pending_card)
        // Connected and authorized means the waiting status, no pending card and a usable switch,
        // all three together.
        waitFor("status once connected") { text(R.id.connection_status_text) == "Waiting for calls..." && !card.isShown && switch.isEnabled }

        authorize(login, false)
        controller.pause().resume() // back to the app: the dashboard asks the stand-in again
        // Without authorization, the switch is disabled and the pending card and status show.
        waitFor("pending card") { card.isShown && !switch.isEnabled && text(R.id.connection_status_text) == "Authorization pending" }
        authorize(login, true)
        controller.pause().resume()
        waitFor("card gone") { !card.isShown && switch.isEnabled }
    }

    /** Leaving the dashboard before its delayed registration ran drops that registration. */
    @Test
    fun profileAtOnceDropsPendingRegistration() {
        val login = volunteer("Vera")
        storeSession(login, UserRole.VOLUNTEER)
        start()
        // The click comes right after start, before any delayed dashboard work has run.
        click(R.id.profile_button)
        waitFor("socket connected") { Backend.account(email(login))!!.getBoolean("connected") }
        // Advancing the main looper three seconds lets delayed tasks fire; the profile must still
        // be on screen afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue("profile still shown, got $screen", screen is ProfileFragment)
    }

    @Test
    fun switchWithoutOverlayPermissionAsksForItAndCancelTurnsItOff() {
        // With overlays refused, the switch asks for the permission instead of updating
        // availability.
        ShadowSettings.setCanDrawOverlays(false)
        val login = volunteerOnDashboard()
        click(R.id.availability_switch)

        val asked = dialog()!!
        assertTrue(asked.findViewById<TextView>(android.R.id.message)!!.text.contains("'Display over other apps' permission"))
        // The negative button is the cancel choice. It must turn the switch and the saved
        // preference off and leave the Backend account unavailable.
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle(300)
        assertFalse(switch.isChecked)
        assertFalse(prefs.getBoolean("volunteer_availability", true))
        assertEquals("Permission required to receive calls in background", ShadowToast.getTextOfLatestToast())
        assertFalse(available(login))
    }

    @Test
    fun switchResultsSuccessNotAuthorizedAndUnauthorizedShowAsCoded() {
        ShadowSettings.setCanDrawOverlays(true)
        val login = volunteerOnDashboard()
        // The switch is disabled until the dashboard is connected and authorized, so clicking
        // earlier would do nothing.
        waitFor("switch enabled") { switch.isEnabled }

        // success: the stand-in has the volunteer available, and the socket is connected again
        click(R.id.availability_switch)
        waitFor("available on the stand-in") { available(login) && text(R.id.connection_status_text) == "Waiting for calls..." }
        // Turning it off again must clear availability on the Backend too.
        click(R.id.availability_switch)
        waitFor("unavailable on the stand-in") { !available(login) }

        // not authorized (403): the local choice stands
        authorize(login, false)
        // With the account unauthorized, the server refuses. The switch and the saved preference
        // still stay on and the available status shows, yet the Backend account stays unavailable.
        click(R.id.availability_switch)
        waitFor("kept local") { logged("VolunteerDashboard", "Availability kept local") }
        assertTrue(switch.isChecked && prefs.getBoolean("volunteer_availability", false))
        assertEquals(app.getString(R.string.status_available), text(R.id.connection_status_text))
        assertFalse(available(login))

        // unauthorized (401): the session ends, from the HTTP answer (before the socket's reconnect is refused)
        Backend.admin("revoke", JSONObject().put("email", email(login)))
        click(R.id.availability_switch)
        waitFor("session-expired dialog") { dialog() != null }
        val logs = ShadowLog.getLogs()
        // Log order shows which path handled the 401. The dashboard's HTTP message must be logged,
        // and any socket auth error must come after it.
        val fromHttp = logs.indexOfFirst { it.tag == "VolunteerDashboard" && it.msg.contains("Authentication token invalid") }
        val fromSocket = logs.indexOfFirst { it.tag == "SocketManager" && it.msg.contains("Authentication error detected") }
        assertTrue("HTTP 401 handled first", fromHttp >= 0 && (fromSocket < 0 || fromHttp < fromSocket))
        // Ending the session clears the saved token.
        assertNull(prefs.getString("auth_token", null))
    }

    @Test
    fun switchWithStandInUnreachableIsServerErrorAndKeptLocal() {
        ShadowSettings.setCanDrawOverlays(true)
        volunteerOnDashboard()
        waitFor("switch enabled") { switch.isEnabled }
        // the stand-in goes away (the next test's set-up starts it again)
        val standIn = ProcessHandle.current().descendants()
            .filter { java.io.File("/proc/${it.pid()}/cmdline").readText().contains("backend.BackendServer") }.toList()
        // Exactly one match is required, so the test neither kills the wrong process nor none.
        assertEquals(1, standIn.size)
        // Waiting on onExit after destroy makes sure the server is gone before the socket-lost
        // wait starts.
        standIn.forEach { it.destroy(); it.onExit().get() }
        waitFor("socket lost") { text(R.id.connection_status_text) == "Connection lost. Reconnecting..." }

        click(R.id.availability_switch)
        // The available status shows right on click, before the failed request returns.
        assertEquals(app.getString(R.string.status_available), text(R.id.connection_status_text))
        waitFor("server error kept local") { logged("VolunteerApi", "Error updating availability") && logged("VolunteerDashboard", "Availability kept local") }
        assertTrue(switch.isChecked && prefs.getBoolean("volunteer_availability", false))
        assertEquals(app.getString(R.string.status_available), text(R.id.connection_status_text))
        // An unreachable server does not end the session, so no dialog appears.
        assertNull(dialog())
    }
}
