/*
 * Robolectric tests of the app-update flow. Each test sets the version the backend serves,
 * launches MainActivity and then checks what it shows: the dialog's texts, toasts, log lines, the
 * DownloadManager request and the install intent. The download is carried out by the test itself,
 * which fetches the APK and moves the request's size, progress and status forward by hand. The
 * HostDownloadManager shadow lets the app read those progress numbers through getInt. The served
 * version goes back to 1.0 after every test.
 */
package com.dravinex.camera

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.CursorWrapper
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import app.update.ApkDownloader
import com.cameranewvision.R
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.net.URL

/** Jobs 22 and 23: the update check at start and its dialog; the download and install the dialog starts. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest : AppTest() {

    @After
    fun serveDefaultVersion() = serve("1.0")

    private fun serve(version: String) = Backend.admin("update", JSONObject().put("version", version))

    /**
     * Waits up to waitFor's default ten seconds for a showing dialog and fails on timeout; the
     * cast throws if the latest dialog is not an AlertDialog.
     */
    private fun shownDialog(): AlertDialog {
        waitFor("update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Walks the view tree depth first and keeps the text of each shown TextView; hidden views and
     * other leaves add nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.takeIf { it.isShown }?.text?.toString())

    /** The check as the app runs it at start, with [installed] as the installed versionName. */
    private fun check(installed: String, served: String) = runBlocking {
        // Sets versionName in Robolectric's package info, so FetchUpdateInfo compares the served
        // version against installed; it returns null when the served one is not newer.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = installed
        serve(served)
        FetchUpdateInfo(activity)()
    }

    @Test
    @Config(qualifiers = "de")
    fun newerVersionAtStartShowsDialogWithDeviceLanguageChangelog() {
        serve("1.1")
        launch()

        val shown = texts(shownDialog().window!!.decorView)
        assertTrue(shown.toString(), app.getString(R.string.update_dialog_title, "1.1") in shown)
        assertTrue(shown.toString(), "Version 1.1: Verbesserungen und Fehlerbehebungen." in shown)
    }

    @Test
    @Config(shadows = [HostDownloadManager::class])
    fun updateButtonDownloadsAndInstallsTheServedApk() {
        serve("1.1")
        launch()
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.update_downloading), ShadowToast.getTextOfLatestToast())

        // The host's download manager: fetch the request's URI into its destination, report the row's progress.
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The newest request is read by the id requestCount - 1.
        waitFor("download enqueued") { downloads.requestCount > 0 }
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        assertEquals(Backend.url + "app-updates/1.1.apk", request.uri.toString())
        val file = File(request.destination.path!!)
        assertEquals(File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "1.1.apk"), file)
        // Fetches the APK straight from the request's URI, doing the download manager's work.
        val apk = URL(request.uri.toString()).readBytes()
        // Reports half of the file: for a 1001-byte APK, bytesSoFar is 500 and percent is 500 *
        // 100 / 1001, which is 49 after integer division, the number the app's log must show.
        request.totalSize = apk.size.toLong()
        request.bytesSoFar = apk.size / 2L
        request.status = DownloadManager.STATUS_RUNNING
        val percent = apk.size / 2L * 100 / apk.size
        waitFor("$percent % reported") { logged(activity.logTag, "Update download progress: $percent%") }
        // The file is written before 100% and success are reported, so it is complete by the time
        // the app starts the install.
        file.writeBytes(apk)
        request.bytesSoFar = apk.size.toLong()
        waitFor("100 % reported") { logged(activity.logTag, "Update download progress: 100%") }
        request.status = DownloadManager.STATUS_SUCCESSFUL

        // Peeking does not consume the intent, so nextStartedActivity below still returns it.
        waitFor("install intent") { shadowOf(activity.application).peekNextStartedActivity() != null }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.update_download_complete_installing)))
        val install = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue((install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0)
        // The app's FileProvider URI of the downloaded file (reading it through the resolver needs java.io opened to Robolectric)
        assertEquals(FileProvider.getUriForFile(app, "com.cameranewvision.fileprovider", file), install.data)
        assertTrue("the served apk is the one installed", file.readBytes().contentEquals(apk))
    }

    @Test
    @Config(shadows = [HostDownloadManager::class])
    fun downloadCancelledFromItsNotificationEndsThePolling() {
        serve("1.1")
        launch()
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val downloads = app.getSystemService(DownloadManager::class.java)
        waitFor("download enqueued") { shadowOf(downloads).requestCount > 0 }
        // Removing the request is what cancelling it from its notification does; the wait then
        // passes once no thread has an ApkDownloader frame on its stack.
        downloads.remove(shadowOf(downloads).requestCount - 1L)
        waitFor("polling ended") { Thread.getAllStackTraces().values.none { t -> t.any { it.className == ApkDownloader::class.java.name } } }
    }

    @Test
    fun versionPartsCompareNumericallyWithMissingPartsAsZero() {
        launch()

        // Parts compare as numbers: 10 > 9, so 1.10 is newer than 1.9, although it sorts lower as
        // text.
        val update = check("1.9", "1.10")!!
        assertEquals("1.10", update.latestVersion)
        assertEquals("Version 1.10: improvements and fixes.", update.changelog) // no changelog-en: the plain one
        assertEquals(Backend.url + "app-updates/1.10.apk", update.apkUrl)
        // The missing third part of 1.2 counts as 0, and 0 < 1, so an update is found.
        assertNotNull(check("1.2", "1.2.1"))
        assertNull(check("1.10", "1.9"))
        // 1.2.0 and 1.2 are equal in both orders, so neither is an update.
        assertNull(check("1.2.0", "1.2"))
        assertNull(check("1.2", "1.2.0"))
    }

    @Test
    fun noServerOrBadResponseShowsNothing() {
        serve("9.9")
        val url = System.getProperty("update.url")
        try {
            // Binding port 0 picks a free port that is closed again at once, so the check's
            // connection is refused.
            System.setProperty("update.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/app-updates/version.json")
            launch()
            waitFor("failed check") { logged("AutoUpdater", "checkForUpdate error") }
            // Gives late posts 300 ms to arrive, so that no dialog can still appear after the
            // assertion.
            settle(300)
            assertNull(ShadowDialog.getLatestDialog())

            System.setProperty("update.url", Backend.url + "app-updates/none.json")
            assertNull(runBlocking { FetchUpdateInfo(activity)() })
            assertTrue(logged("AutoUpdater", "HTTP 404"))
            // The APK's bytes fail to parse as JSON, so the check gives null.
            System.setProperty("update.url", Backend.url + "app-updates/9.9.apk") // not JSON
            assertNull(runBlocking { FetchUpdateInfo(activity)() })
        } finally {
            System.setProperty("update.url", url)
        }
    }
}

/** The host's download rows, which answer getInt for every number column as SQLite does (Robolectric's, for the status only). */
@Implements(DownloadManager::class)
class HostDownloadManager : ShadowDownloadManager() {
    /**
     * Number columns other than status go through getLong, so, for example, the bytes-so-far
     * column returns the bytesSoFar value the test set.
     */
    @Implementation
    override fun query(query: DownloadManager.Query): Cursor = object : CursorWrapper(super.query(query)) {
        override fun getInt(column: Int) =
            if (column == getColumnIndex(DownloadManager.COLUMN_STATUS)) super.getInt(column) else getLong(column).toInt()
    }
}
