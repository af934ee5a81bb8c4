/*
 * Adapter for a single-choice list inside a MaterialDialog, where each row is a radio button and a
 * title coloured from the dialog's theme attributes. selectedIndex is the only selection state:
 * itemClicked updates it and posts CHECKED or UNCHECKED payloads, and the payload onBindViewHolder
 * then toggles only the radio button instead of rebinding the whole row. Each ChoiceViewHolder is
 * built with a reference to this adapter.
 */
package dialog.choice

import android.content.res.ColorStateList
import android.graphics.drawable.RippleDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.SingleChoiceListener
import com.afollestad.materialdialogs.utils.MDUtil.resolveColor
import com.afollestad.materialdialogs.utils.MDUtil.resolveDrawable
import com.cameranewvision.R

class ChoiceAdapter(
    @JvmField val dialog: MaterialDialog,
    @JvmField var items: List<CharSequence>,
    @JvmField var selectedIndex: Int,
    @JvmField var listener: SingleChoiceListener,
) : RecyclerView.Adapter<ChoiceViewHolder>() {
  val selectable = true
  /**
   * -1 means "use the theme colour"; with both tints fixed at -1, the colours always come from the
   * theme.
   */
  private val checkedTint = -1
  private val uncheckedTint = -1
  /**
   * Empty, so every row is bound as enabled.
   */
  private val disabledItems: IntArray = intArrayOf()

  override fun getItemCount(): Int = items.size

  /** A click on an item selects it: the old selection is unchecked and the new one checked. */
  fun itemClicked(index: Int) {
    val lastSelection = selectedIndex
    // Clicking the row that is already selected changes nothing and sends no notifications.
    if (index == lastSelection) return
    selectedIndex = index
    // A negative index means nothing was selected before, so there is no row to uncheck.
    if (lastSelection > -1) {
      notifyItemChanged(lastSelection, CheckedPayloads.UNCHECKED)
    }
    notifyItemChanged(index, CheckedPayloads.CHECKED)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceViewHolder {
    val context = dialog.windowContext
    val root = LayoutInflater.from(context).inflate(R.layout.md_listitem_singlechoice, parent, false)
    val holder = ChoiceViewHolder(root, this)

    holder.titleView?.let { titleView ->
      val contentColor = resolveColor(context, attr = R.attr.md_color_content)
      // Zero means the attribute is unset, leaving the layout's own text colour in place.
      if (contentColor != 0) {
        titleView.setTextColor(contentColor)
      }
    }

    val attrs = intArrayOf(R.attr.md_color_widget, R.attr.md_color_widget_unchecked)
    val typedArray = context.theme.obtainStyledAttributes(attrs)
    // Index 0 is md_color_widget and 1 is md_color_widget_unchecked; 0 marks an unset attribute.
    // The finally block recycles the TypedArray even if reading fails.
    val colors = try {
      (0..1).map { typedArray.getColor(it, 0) }.toIntArray()
    } finally {
      typedArray.recycle()
    }

    val checkedColor = if (checkedTint == -1) colors[0] else checkedTint
    val uncheckedColor = if (uncheckedTint == -1) colors[1] else uncheckedTint
    // Example: if md_color_widget is unset, colors[0] is 0, so the checked and focused states fall
    // back to colorControlActivated.
    val buttonColor = if (checkedColor == 0) resolveColor(context, attr = R.attr.colorControlActivated) else checkedColor

    // Tint for the unchecked, checked and focused states of the radio button
    val states = arrayOf(
      intArrayOf(-android.R.attr.state_checked, -android.R.attr.state_focused),
      intArrayOf(android.R.attr.state_checked),
      intArrayOf(android.R.attr.state_focused),
    )
    val checkedColors = intArrayOf(
      if (uncheckedColor == 0) resolveColor(context, attr = R.attr.colorControlNormal) else uncheckedColor,
      buttonColor,
      buttonColor,
    )
    holder.radioButton.buttonTintList = ColorStateList(states, checkedColors)
    return holder
  }

  override fun onBindViewHolder(holder: ChoiceViewHolder, position: Int) {
    val radioButton = holder.radioButton
    val root = holder.itemView
    val titleView = holder.titleView
    // A row is disabled when its position appears in disabledItems; the root, button and title are
    // all switched together.
    val isDisabled = disabledItems.any { it == position }

    root.isEnabled = !isDisabled
    radioButton.isEnabled = !isDisabled
    titleView.isEnabled = !isDisabled

    radioButton.isChecked = selectedIndex == position
    titleView.text = items[position]

    // The ripple colour is read from windowContext, while the background drawable is resolved from
    // dialog.context.
    val context = dialog.context
    val itemBackground = resolveDrawable(context, attr = R.attr.md_item_selector)
    if (itemBackground is RippleDrawable) {
      val rippleColor = resolveColor(dialog.windowContext, attr = R.attr.md_ripple_color)
      if (rippleColor != 0) {
        itemBackground.setColor(ColorStateList.valueOf(rippleColor))
      }
    }
    root.background = itemBackground

    (dialog.bodyFont ?: null)?.let { titleView.typeface = it }
  }

  override fun onBindViewHolder(
    holder: ChoiceViewHolder,
    position: Int,
    payloads: List<Any>,
  ) {
    val radioButton = holder.radioButton
    // Only the first payload is checked; an empty list or any other payload falls back to a full
    // bind.
    when (payloads.firstOrNull()) {
      CheckedPayloads.CHECKED -> radioButton.isChecked = true
      CheckedPayloads.UNCHECKED -> radioButton.isChecked = false
      else -> onBindViewHolder(holder, position)
    }
  }
}
