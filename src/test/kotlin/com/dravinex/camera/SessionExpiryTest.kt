/*
 * Starts a stored user session with its socket connected to Backend, then disables the account
 * through Backend's admin call. The socket's authentication error must clear both tokens and show
 * the session-expired dialog. Its positive button then opens login with the user role still
 * selected.
 */
package com.dravinex.camera

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dravinex.camera.models.UserRole
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Job 7: the stand-in refuses the session's token; the socket's connect error ends the session. */
@RunWith(RobolectricTestRunner::class)
class SessionExpiryTest : AppTest() {

    @Test
    fun disabledAccountClearsTokensAndDialogLeadsToLogin() {
        val email = Backend.newEmail("expiry")
        storeSession(Backend.register(email, "pw-1", "Eve"), UserRole.USER_NEEDING_HELP)
        launch()
        // Waiting for the connection first makes the refusal come from the live socket rather than
        // from startup.
        waitFor("socket connected on the stand-in") { Backend.account(email)!!.getBoolean("connected") }

        Backend.admin("disable", JSONObject().put("email", email))

        // Only a showing AlertDialog counts, and it may take seconds to arrive, hence the 20 000
        // ms limit.
        waitFor("session-expired dialog", 20_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertTrue("refused at socket connect", logged("SocketManager", "Authentication error detected"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Your session has expired. Please log in again to continue.",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(prefs.getString("auth_token", null))
        assertNull(prefs.getString("refresh_token", null))

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("login") { screen is LoginFragment }
        // The role outlives the expiry while both tokens are gone.
        assertEquals(UserRole.USER_NEEDING_HELP, (screen as LoginFragment).selectedRole)
    }
}
