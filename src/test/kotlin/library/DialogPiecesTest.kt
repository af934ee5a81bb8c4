/*
 * Builds MaterialDialogs on a Robolectric AppCompatActivity to check the single-choice list, the
 * button click listener, ColorSupplier and MaterialThemeRadioButton. dialogWithList makes every
 * button callback and the selection callback append to calls, so tests assert the order of
 * callbacks as a list of strings. Buttons are pressed by calling DialogButtonClickListener
 * directly. The main looper is idled after showing or selecting so the RecyclerView has bound its
 * rows before they are read. Expected colours are resolved from the activity's own theme, the same
 * source the widgets read.
 */
package library

import android.graphics.Color
import android.os.Looper
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import app.widget.MaterialThemeRadioButton
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.list.customListAdapter
import com.afollestad.materialdialogs.list.getRecyclerView
import com.cameranewvision.R
import dialog.choice.ChoiceAdapter
import dialog.choice.ChoiceViewHolder
import dialog.ui.ColorSupplier
import dialog.ui.DialogButtonClickListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** dialog: single-choice list and buttons, dialog/ui/ColorSupplier, app/widget/MaterialThemeRadioButton. */
@RunWith(RobolectricTestRunner::class)
class DialogPiecesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and an empty
     * calls list.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val calls = mutableListOf<String>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The assert makes a missing theme attribute fail at once instead of returning data from an
     * unresolved TypedValue.
     */
    private fun themeColor(@AttrRes attr: Int): Int =
        TypedValue().also { assertTrue(activity.theme.resolveAttribute(attr, it, true)) }.data

    private fun dialogWithList(selected: Int): Pair<MaterialDialog, ChoiceAdapter> {
        val dialog = MaterialDialog(activity)
            .positiveButton(text = "OK") { calls += "positive" }
            .negativeButton(text = "No") { calls += "negative" }
            .neutralButton(text = "Later") { calls += "neutral" }
        // selected is the row checked at first; -1 checks none.
        val adapter = ChoiceAdapter(dialog, listOf("a", "b", "c"), selected) { _, i, text -> calls += "selected $i $text" }
        dialog.customListAdapter(adapter).show()
        // Idling lets the list lay out, so all rows have view holders before rows() reads them.
        idle()
        return dialog to adapter
    }

    /**
     * Invokes the listener with the buttons layout as the clicked view; the WhichButton given
     * picks which callback runs.
     */
    private fun click(dialog: MaterialDialog, which: WhichButton) =
        DialogButtonClickListener(dialog.view.buttonsLayout!!, which).onClick(dialog.view.buttonsLayout)

    /**
     * Fixed at three rows to match the list in dialogWithList; a row not yet bound would be null
     * and the cast would throw.
     */
    private fun rows(dialog: MaterialDialog) =
        (0 until 3).map { dialog.getRecyclerView().findViewHolderForAdapterPosition(it) as ChoiceViewHolder }

    @Test
    fun singleChoiceListBindsClicksAndReportsTheSelectionOnPositive() {
        val (dialog, adapter) = dialogWithList(selected = 1)
        assertEquals(listOf("a", "b", "c"), rows(dialog).map { it.titleView.text.toString() })
        assertEquals(listOf(false, true, false), rows(dialog).map { it.radioButton.isChecked })

        // Clicking the row's item view, not its radio button, moves the selection from index 1 to
        // 2.
        rows(dialog)[2].itemView.performClick()
        idle()
        assertEquals(2, adapter.selectedIndex)
        assertEquals(listOf(false, false, true), rows(dialog).map { it.radioButton.isChecked })

        click(dialog, WhichButton.POSITIVE)
        // The positive callback runs first, then the selection is reported once, as index 2 with
        // text c.
        assertEquals(listOf("positive", "selected 2 c"), calls)
        assertFalse("auto-dismiss closes the dialog", dialog.isShowing)
    }

    @Test
    fun negativeAndNeutralRunTheirCallbacksAndNoSelectionIsReported() {
        val (dialog, _) = dialogWithList(selected = -1)
        // noAutoDismiss keeps the dialog open so all three buttons can be pressed in turn.
        dialog.noAutoDismiss()
        click(dialog, WhichButton.NEGATIVE)
        click(dialog, WhichButton.NEUTRAL)
        click(dialog, WhichButton.POSITIVE)
        // With no row selected, positive reports no selection, so only the three button calls
        // appear.
        assertEquals(listOf("negative", "neutral", "positive"), calls)
        assertTrue("no auto-dismiss keeps it open", dialog.isShowing)
    }

    @Test
    fun colorSupplierGivesPrimaryAndItsTwelvePercentTint() {
        val primary = themeColor(R.attr.colorPrimary)
        // Index 0 gives the theme primary unchanged.
        assertEquals(primary, ColorSupplier(activity, 0).invoke())
        // 255 * 0.12 = 30.6, truncated to 30; the RGB stays the primary's.
        assertEquals((30 shl 24) or (primary and 0xFFFFFF), ColorSupplier(activity, 1).invoke())
    }

    @Test
    fun radioButtonTintFollowsTheThemeForTheFourStates() {
        val button = MaterialThemeRadioButton(activity, null, 0)
        button.useMaterialThemeColors = true
        activity.setContentView(button)
        val surface = themeColor(R.attr.colorSurface)
        val onSurface = themeColor(R.attr.colorOnSurface)
        // Expected colour: scale the colour's own alpha by the factor, then composite the result
        // onto colorSurface.
        fun over(color: Int, alpha: Float) =
            ColorUtils.compositeColors(ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alpha)), surface)
        val enabled = android.R.attr.state_enabled
        val checked = android.R.attr.state_checked
        val tint = button.buttonTintList!!
        // Enabled and checked uses colorControlActivated at full strength.
        assertEquals(over(themeColor(R.attr.colorControlActivated), 1f), tint.getColorForState(intArrayOf(enabled, checked), 0))
        assertEquals(over(onSurface, 0.54f), tint.getColorForState(intArrayOf(enabled), 0))
        // Disabled states, checked or not, both use onSurface at 38%.
        assertEquals(over(onSurface, 0.38f), tint.getColorForState(intArrayOf(checked), 0))
        assertEquals(over(onSurface, 0.38f), tint.getColorForState(intArrayOf(), 0))

        // Turning the theme colours off removes the tint list entirely.
        button.setUseMaterialThemeColors(false)
        assertNull(button.buttonTintList)
    }
}
