/*
 * Checks two constraint-layout pieces under Robolectric. ConstraintAttributes reads transform
 * attributes from an AttributeSet, and VisibilityHelper pushes its visibility and elevation onto
 * the views it references. Attribute sets are built in code, with dimensions in px so the expected
 * floats equal the written numbers at any density. Each helper gets its referenced ids before it
 * is added to the layout, because the test reads the effects right after attach.
 */
package library

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.core.widgets.VirtualLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.cameranewvision.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import widget.layout.ConstraintAttributes
import widget.layout.VisibilityHelper

/** widget/layout: ConstraintAttributes and VisibilityHelper. */
@RunWith(RobolectricTestRunner::class)
class LayoutPiecesTest {

    @Test
    fun transformAttributesFillTheirFields() {
        val context = RuntimeEnvironment.getApplication()
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.rotation, "30")
            .addAttribute(android.R.attr.rotationX, "31")
            .addAttribute(android.R.attr.rotationY, "32")
            .addAttribute(android.R.attr.scaleX, "2")
            .addAttribute(android.R.attr.scaleY, "3")
            .addAttribute(android.R.attr.transformPivotX, "4px")
            .addAttribute(android.R.attr.transformPivotY, "5px")
            .addAttribute(android.R.attr.translationX, "6px")
            .addAttribute(android.R.attr.translationY, "7px")
            .addAttribute(android.R.attr.translationZ, "8px")
            .addAttribute(android.R.attr.elevation, "9px")
            .addAttribute(R.attr.transformPivotTarget, "@id/fragment_container")
            .build()
        val t = ConstraintAttributes()
        // Each attribute in the set lands in the field of the same meaning, including the three
        // rotations and both pivots.
        t.readAttributes(context, attrs)
        assertEquals(listOf(30f, 31f, 32f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f), listOf(
            t.rotation, t.rotationX, t.rotationY, t.scaleX, t.scaleY, t.transformPivotX, t.transformPivotY,
            t.translationX, t.translationY, t.translationZ, t.elevation))
        // Reading an elevation also turns applyElevation on.
        assertTrue(t.applyElevation)
        // The pivot target is kept as the referenced resource id.
        assertEquals(R.id.fragment_container, t.transformPivotTarget)

        // An attribute absent from the XML leaves its field as it was.
        t.readAttributes(context, Robolectric.buildAttributeSet().addAttribute(android.R.attr.rotation, "45").build())
        assertEquals(45f, t.rotation)
        assertEquals(2f, t.scaleX)
        assertEquals(9f, t.elevation)
    }

    /**
     * Subclasses VisibilityHelper with an empty updateConstraints, since only its attach behaviour
     * is checked.
     */
    class Helper(context: Context, attrs: AttributeSet) : VisibilityHelper(context, attrs) {
        override fun updateConstraints(widget: VirtualLayout?, w: Int, h: Int) {}
    }

    @Test
    fun helperPushesItsVisibilityAndElevationOnAttach() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val layout = ConstraintLayout(activity)
        val views = List(3) { View(activity).apply { id = View.generateViewId(); layout.addView(this) } }
        // A prior translationZ shows that elevation is added, not set: 2 + 4 = 6 below.
        views[1].translationZ = 2f
        activity.setContentView(layout)

        val withAttrs = Helper(activity, Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.visibility, "invisible")
            .addAttribute(android.R.attr.elevation, "4px").build())
        withAttrs.referencedIds = intArrayOf(views[0].id, views[1].id)
        val plain = Helper(activity, Robolectric.buildAttributeSet().build())
        // Visibility set in code, not through attributes, leaves applyVisibility off, so this
        // helper pushes nothing.
        plain.visibility = View.GONE
        plain.referencedIds = intArrayOf(views[2].id)
        assertTrue(withAttrs.applyVisibility && withAttrs.applyElevation)
        assertFalse(plain.applyVisibility || plain.applyElevation)

        // Checked right after attach, before any layout pass runs.
        layout.addView(withAttrs)
        layout.addView(plain)
        assertEquals(View.INVISIBLE, views[0].visibility)
        assertEquals(View.INVISIBLE, views[1].visibility)
        assertEquals(4f, views[0].translationZ)
        assertEquals(2f + 4f, views[1].translationZ)
        assertEquals("no attributes, nothing pushed", View.VISIBLE, views[2].visibility)
    }
}
