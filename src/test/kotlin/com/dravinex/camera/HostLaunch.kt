/*
 * Starts the app's launcher activity under Robolectric against the backend at backend.url and lets
 * start-up requests answer for about three seconds. It then prints a tree of the visible texts and
 * controls of the window and of any showing dialog. Under native graphics mode, it also draws the
 * window into a PNG at host.picture. dump walks the view tree recursively and maps each view to
 * one line or to none.
 */
package com.dravinex.camera

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The start command's host (run by stubs/start, not by `mvn test`): launches the manifest's launcher activity
 * under Robolectric, against the backend at backend.url, prints the visible texts and controls of the screen
 * and, where Robolectric can draw (graphics mode NATIVE), saves a picture of it to the file named by host.picture.
 */
@RunWith(RobolectricTestRunner::class)
class HostLaunch {

    @Test
    fun launch() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The !! fails the run when the manifest has no launcher activity for the package.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        // Each round advances the main looper's clock by 50 ms and also sleeps 50 ms of real time,
        // so replies arriving on network threads are posted and then run. That gives about 60
        // rounds.
        val end = System.currentTimeMillis() + 3000 // start-up requests answer meanwhile
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }

        val root = activity.window.decorView
        println("\n[start] ${intent.component!!.className} (backend ${System.getProperty("backend.url")}) shows:")
        dump(root, 1)
        // The latest dialog may already be dismissed, so only a dialog that is still showing is
        // dumped.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("[start] and a dialog:")
            dump(it.window!!.decorView, 1)
        }
        // Only native graphics draw real pixels, so in other modes the run stops after the text
        // dump.
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) {
            println("[start] no picture: Robolectric's native graphics are not available on this machine\n")
            return
        }
        val picture = File(System.getProperty("host.picture", "start-screen.png"))
        // The bitmap takes the decor view's laid-out size, which is the size the message below
        // reports.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument has no effect.
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] picture of the screen (${root.width}x${root.height}): ${picture.absolutePath}\n")
    }

    /** One line per visible text or control, indented under the controls that hold it. */
    private fun dump(view: View, depth: Int) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown) return
        // ids of 0 or below (no id) get no name. runCatching covers ids that have no resource
        // entry.
        val id = if (view.id > 0) runCatching { "#" + view.resources.getResourceEntryName(view.id) + " " }.getOrDefault("") else ""
        // Branch order matters: EditText and CompoundButton are TextViews and must match before
        // the TextView branch. A TextView with empty text and a non-clickable plain view yield no
        // line.
        val line = when (view) {
            is TextInputLayout -> "field $id'${view.hint}'" + (view.error?.let { " error '$it'" } ?: "")
            is EditText -> "input $id'${view.text}'"
            is CompoundButton -> "${view.javaClass.simpleName} $id'${view.text}' " + if (view.isChecked) "on" else "off"
            is TextView -> if (view.text.isNullOrEmpty()) null
                else (if (view.hasOnClickListeners()) "button " else "text ") + "$id'${view.text}'" + if (view.isEnabled) "" else " (disabled)"
            is ImageButton -> "image button $id'${view.contentDescription ?: ""}'"
            else -> if (view.hasOnClickListeners()) "tap target $id(${view.javaClass.simpleName})" else null
        }
        // Views that yield no line print nothing, though their children are still visited.
        line?.let { println("  ".repeat(depth) + it) }
        // Children indent one step deeper only under a printed line. For example, the children of
        // a non-clickable LinearLayout stay at its depth.
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), if (line != null) depth + 1 else depth)
    }
}
