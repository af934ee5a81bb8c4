/*
 * Downloads an APK with the system DownloadManager into the app's external Downloads folder,
 * reports percentage progress on the main thread, and passes the finished file to UpdateManager
 * for installation. download first deletes older APKs whose names start with apkName, then
 * enqueues the request and polls its row every 500 ms until it succeeds, fails or the row
 * disappears. Any exception is logged and swallowed, so download returns normally whether or not
 * installation was reached.
 */
package app.update

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import com.dravinex.camera.MainActivityCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class ApkDownloader(
    private val context: Context,
    private val url: String,
    private val apkName: String,
    private val installer: UpdateManager,
    private val progressHandler: MainActivityCallback,
) {

    @Suppress("DEPRECATION")
    suspend fun download() {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The prefix match removes earlier files such as apkName.apk and any variant that starts
        // with apkName and ends in .apk, so the new download can take the plain name.
        try {
            // Remove APKs left over from earlier downloads
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { dir ->
                dir.listFiles()?.forEach { f ->
                    if (f.name.startsWith(apkName) && f.name.endsWith(".apk")) {
                        if (!f.delete()) Log.w("AutoUpdater", "downloadapk: failed to delete old apk ${f.absolutePath}")
                    }
                }
            }

            // The returned id is the only handle used afterwards to query this download's row.
            val id = dm.enqueue(
                DownloadManager.Request(Uri.parse(url))
                    .setDestinationInExternalFilesDir(
                        context,
                        Environment.DIRECTORY_DOWNLOADS,
                        apkName + ".apk"
                    )
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            )

            var downloading = true
            // Starting at 0 means a 0% reading is never reported; the callback fires only when the
            // percentage changes.
            var lastProgress = 0
            // Poll the download until it succeeds, fails or is cancelled
            while (downloading) {
                val cursor = dm.query(DownloadManager.Query().setFilterById(id))
                if (cursor != null) {
                    cursor.use { c ->
                        if (c.moveToFirst()) {
                            val total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                            val recv = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                            // A non-positive total, as when the size is not yet known, is skipped,
                            // which also avoids dividing by zero.
                            if (total > 0) {
                                // Example: 3,000,000 of 12,000,000 bytes gives 300,000,000 /
                                // 12,000,000 = 25. The Long keeps recv * 100 from overflowing Int
                                // once recv passes about 21.4 MB.
                                val p = (recv.toLong() * 100 / total).toInt()
                                if (p != lastProgress) {
                                    lastProgress = p
                                    // The callback runs on the main thread; the loop then
                                    // continues on the caller's dispatcher.
                                    withContext(Dispatchers.Main) {
                                        progressHandler.invoke(p)
                                    }
                                }
                            }
                            val status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
                            // Any other status, such as pending, running or paused, keeps the loop
                            // polling.
                            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                                downloading = false
                            }
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                val localUriStr = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                                if (!localUriStr.isNullOrEmpty()) {
                                    val uri = Uri.parse(localUriStr)

                                    // A file URI gives the path directly; for any other scheme the
                                    // path set on the request is rebuilt instead.
                                    val fileToInstall = if ("file".equals(uri.scheme, ignoreCase = true)) {
                                        File(uri.path.orEmpty())
                                    } else {
                                        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "$apkName.apk")
                                    }
                                    Log.d("AutoUpdater", "downloadapk: completed for $apkName, localUri=$localUriStr, resolvedPath=${fileToInstall.absolutePath}")
                                    installer.installApk(context, fileToInstall)

                                } else Log.e("AutoUpdater", "downloadapk: COLUMN_LOCAL_URI is null or empty")
                            }
                        } else downloading = false // the download was cancelled and its row removed
                    }
                }
                // No wait after the final pass, so the method returns as soon as the download
                // ends.
                if (downloading) Thread.sleep(500)
            }
        } catch (e: Exception) {
            Log.e("AutoUpdater", "downloadapk error: ${e.message}", e)
        }
    }
}
