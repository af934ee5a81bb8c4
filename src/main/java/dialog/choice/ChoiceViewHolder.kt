package dialog.choice

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.RecyclerView
import com.cameranewvision.R

/** One row of the single-choice list: a radio button and its title; a click selects the row. */
class ChoiceViewHolder(
    itemView: View,
    private val adapter: ChoiceAdapter,
) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
  val radioButton: AppCompatRadioButton = itemView.findViewById(R.id.md_control)
  val titleView: TextView = itemView.findViewById(R.id.md_title)

  init {
    itemView.setOnClickListener(this)
  }

  override fun onClick(view: View) {
    val position = bindingAdapterPosition
    if (position == RecyclerView.NO_POSITION) return
    adapter.itemClicked(position)
  }
}
