package com.dravinex.camera

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import com.cameranewvision.R
import com.dravinex.camera.models.UserRole
import com.dravinex.camera.socket.SocketManager
import ice.PreferencesManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * Base of the app's tests: the backend stand-in is up, MainActivity is started as the launcher starts it,
 * and the app's process-wide singletons, which outlive a test in a Robolectric sandbox, are dropped after it.
 */
abstract class AppTest {
    protected val app: Context get() = ApplicationProvider.getApplicationContext()
    protected val prefs: SharedPreferences get() = app.getSharedPreferences(PreferencesManager.PREFS_NAME, Context.MODE_PRIVATE)
    protected lateinit var activity: MainActivity

    @Before
    fun backendUp() = Backend.start()

    @After
    fun dropSingletons() {
        SocketManager.getInstance().disconnect()
        PreferencesManager.instance = null
    }

    protected fun launch(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** The screen MainActivity shows in its fragment container. */
    protected val screen: Fragment? get() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** Runs the main looper, letting its clock follow real time, until [done] holds; fails after [ms]. */
    protected fun waitFor(what: String, ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; screen: $screen")
            Thread.sleep(50)
        }
    }

    /** Runs the main looper for [ms] of real time, so that late answers and posts arrive. */
    protected fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    protected fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    protected fun click(id: Int) {
        val view = activity.findViewById<View>(id)
        assertTrue("${app.resources.getResourceEntryName(id)} shown and enabled", view.isShown && view.isEnabled)
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { it.msg.contains(text) }

    /** A signed-in session stored as the app's login stores it: tokens, user, role and volunteer flag. */
    protected fun storeSession(login: JSONObject, role: UserRole) {
        val user = login.getJSONObject("user")
        prefs.edit().putString("auth_token", login.getString("accessToken"))
            .putString("refresh_token", login.getString("refreshToken"))
            .putInt("user_id", user.getInt("id")).putString("user_email", user.getString("email"))
            .putString("user_name", user.getString("full_name")).putString("user_role", role.name)
            .putBoolean("is_volunteer", login.getBoolean("isVolunteer")).commit()
    }

    /**
     * A push token in Firebase's own token cache, as on a device that got one from Google before
     * (Google's token service cannot be reached here; a cached, fresh token is returned without it).
     */
    protected fun cachePushToken(token: String) {
        val versionCode = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
        val senderId = app.getString(R.string.gcm_defaultSenderId)
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit().putString(
            "|T|$senderId|*",
            JSONObject().put("token", token).put("appVersion", "$versionCode").put("timestamp", System.currentTimeMillis()).toString()
        ).commit()
    }
}
