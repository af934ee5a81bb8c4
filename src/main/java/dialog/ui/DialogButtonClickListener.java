/*
 * Handles a click on one action button of a Material dialog: it lets the dialog run that button's
 * own handling, and on the positive button also hands the current single-choice selection to the
 * list adapter's callback.
 */
package dialog.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.internal.button.DialogActionButtonLayout;
import com.afollestad.materialdialogs.list.DialogListExtKt;

import dialog.choice.ChoiceAdapter;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public final class DialogButtonClickListener implements View.OnClickListener {
	public final DialogActionButtonLayout dialogLayout;
	public final WhichButton which;

	public DialogButtonClickListener(DialogActionButtonLayout dialogLayout, WhichButton which) {
		this.dialogLayout = dialogLayout;
		this.which = which;
	}

	@Override
	public void onClick(View view) {
		MaterialDialog dialog = this.dialogLayout.getDialog();
		WhichButton which = this.which;
		Intrinsics.checkNotNullParameter(which, "which");
		// The dialog runs the callbacks of this button (positive, negative or neutral), then
		// dismisses itself when auto-dismiss is on. Its listener lists are private to the dialog.
		dialog.onActionButtonClicked$core(which);
		// Only the positive button delivers a choice, and only after the dialog's own handling,
		// which may already have dismissed it.
		if (which == WhichButton.POSITIVE) {
			RecyclerView.Adapter items = DialogListExtKt.getListAdapter(dialog);
			// A missing adapter, or one of another type, becomes null, so no callback runs.
			if (!(items instanceof ChoiceAdapter)) {
				items = null;
			}
			ChoiceAdapter adapter = (ChoiceAdapter) items;
			if (adapter != null) {
				int selected = adapter.selectedIndex;
				// -1 means nothing is selected; otherwise the callback gets the dialog, the index
				// and the item at that index.
				if (selected > -1) {
					Function3 callback = adapter.listener;
					if (callback != null) {
						callback.invoke(adapter.dialog, Integer.valueOf(selected), adapter.items.get(adapter.selectedIndex));
					}
				}
			}
		}
	}
}
