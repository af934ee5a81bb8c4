/*
 * Drives the user side of a call through a Robolectric activity against the Backend server. Each
 * test signs a user in and waits for the dashboard's socket to connect. It then presses a duration
 * button and checks the screen shown, plus the events and session state the Backend recorded.
 * userOnConnectedDashboard has to run before any click, because the duration buttons stay disabled
 * until the connection status reads connected. Tests that need someone to ring create an available
 * volunteer peer before the user asks for a call; the no-volunteers test creates none.
 */
package com.dravinex.camera

import android.widget.TextView
import com.cameranewvision.R
import com.dravinex.camera.call.CallManager
import com.dravinex.camera.models.UserRole
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Jobs 8, 9 and the user's side of 21: asking for a call from the user dashboard and waiting for it. */
@RunWith(RobolectricTestRunner::class)
class UserCallTest : CallTest() {

    /**
     * Reads a view's current text from the activity. The id must be in the shown layout, or
     * findViewById gives null and reading text throws.
     */
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** A signed-in user on the dashboard, once its socket has connected; returns the user's id. */
    private fun userOnConnectedDashboard(): Int {
        val login = Backend.register(Backend.newEmail("caller"), "pw-1", "Uma")
        // The session is stored before launch so the app starts signed in as a user needing help,
        // which lets the next assertion expect the dashboard at once.
        storeSession(login, UserRole.USER_NEEDING_HELP)
        launch()
        assertTrue(screen is UserDashboardFragment)
        // All three duration buttons are collected so the wait below requires every one enabled,
        // not only the one a test later clicks.
        val buttons = listOf(R.id.duration_5_button, R.id.duration_15_button, R.id.duration_30_button).map { activity.findViewById<android.view.View>(it) }
        // the socket connects after the screen opened: the status and the buttons follow it
        waitFor("connected status and enabled buttons") {
            text(R.id.connection_status_text) == app.getString(R.string.connected_to_server) && buttons.all { it.isEnabled }
        }
        // The returned id keys the events lookups the tests make for this user.
        return idOf(login)
    }

    @Test
    fun dashboardConnectsAndFifteenRequestsCallAndOpensWaitingScreen() {
        val id = userOnConnectedDashboard()
        // The click switches screens at once but the request travels over the socket, so the
        // screen is asserted directly while the server side gets a wait.
        click(R.id.duration_15_button)

        assertTrue("waiting screen expected, got $screen", screen is WaitingForConnectionFragment)
        assertEquals("15 minute call", text(R.id.duration_text))
        // The request carries duration_minutes in snake case, while the ring a volunteer receives
        // uses durationMinutes.
        waitFor("call:request on the stand-in") { events(id, "in", "call:request").any { it.optInt("duration_minutes") == 15 } }
    }

    @Test
    fun cancelSendsCancelRequestAndGoesBack() {
        // The volunteer must be available before the request, or there is no one to ring and no
        // session for cancel to act on.
        val volunteer = availableVolunteerPeer()
        val id = userOnConnectedDashboard()
        click(R.id.duration_15_button)
        // Waiting on currentSessionId as well makes sure the app holds the session before cancel
        // is pressed, so its cancel-request can name it.
        waitFor("volunteer rung and session known") { volunteer.got("call:incoming") != null && CallManager.getInstance().currentSessionId != null }
        val sessionId = volunteer.got("call:incoming")!!.getInt("sessionId")

        click(R.id.cancel_button)
        assertTrue("dashboard expected, got $screen", screen is UserDashboardFragment)
        waitFor("volunteer told") { volunteer.got("call:cancelled")?.optInt("sessionId") == sessionId }
        // single() also proves the cancel-request was sent exactly once, with the rung session's
        // id.
        assertEquals(sessionId, events(id, "in", "call:cancel-request").single().getInt("sessionId"))
        assertEquals("cancelled", session(sessionId).getString("state"))
    }

    @Test
    fun noVolunteersShowsMessageAndGoesBack() {
        userOnConnectedDashboard()
        click(R.id.duration_5_button)
        assertTrue("waiting screen expected, got $screen", screen is WaitingForConnectionFragment)

        val message = app.getString(R.string.no_volunteers_available)
        // The message has to show in two places: the status text and the latest toast.
        waitFor("no-volunteers message") { text(R.id.status_text) == message && ShadowToast.getTextOfLatestToast() == message }
        // The return to the dashboard happens without any click after the message, so it gets a
        // separate wait.
        waitFor("back on the dashboard") { screen is UserDashboardFragment }
    }

    /** Job 9's answer and job 21's remote end, for the user. */
    @Test
    fun volunteerAnswerOpensCameraAndVolunteerEndBringsUserBack() {
        // Permissions are granted first so that answering can open a camera screen.
        grantCallPermissions()
        val volunteer = availableVolunteerPeer()
        userOnConnectedDashboard()
        click(R.id.duration_30_button)
        waitFor("volunteer rung") { volunteer.got("call:incoming") != null }
        val ring = volunteer.got("call:incoming")!!
        assertEquals(30, ring.getInt("durationMinutes"))

        // Acting as the volunteer's client, the answer echoes both sessionId and attemptId from
        // the ring.
        volunteer.emit("call:answer", JSONObject().put("sessionId", ring.getInt("sessionId")).put("attemptId", ring.getInt("attemptId")))
        // Either camera screen counts as success.
        waitFor("camera screen") { screen is UsbCameraFragment || screen is PhoneCameraFragment }
        // Gives the Backend time to record the answer before its session state is read.
        settle(500)
        assertEquals("answered", session(ring.getInt("sessionId")).getString("state"))

        volunteer.emit("call:end", JSONObject().put("sessionId", ring.getInt("sessionId")))
        waitFor("back on the dashboard") { screen is UserDashboardFragment }
        assertEquals("ended", session(ring.getInt("sessionId")).getString("state"))
    }
}
