package dialog.ui;

import android.view.View;

import callbacks.ServiceStarter;

import com.afollestad.materialdialogs.internal.button.DialogActionButtonLayout;
import com.google.android.gms.internal.measurement.b2_2;

import common.JanusListener;

import dialog.choice.ChoiceAdapter;

import dialogcore.ActionDialog;

import functions.TripleCallback;

import kotlin.Unit;

import lists.DialogLists;

import recycler.ItemAdapter;

public final class DialogButtonClickListener implements View.OnClickListener {
	public final DialogActionButtonLayout dialogLayout;
	public final int which;

	public DialogButtonClickListener(DialogActionButtonLayout dialogLayout, int i) {
		this.dialogLayout = dialogLayout;
		this.which = i;
	}

	@Override
	public void onClick(View view) {
		ActionDialog dialog = this.dialogLayout.getDialog();
		int which = this.which;
		b2_2.h(which, "which");
		// Ordinal 0 runs the positive callbacks, 1 the negative, 2 the neutral; any other ordinal
		// runs none but still reaches dismissal.
		int ordinal = JanusListener.ordinal(which);
		if (ordinal == 0) {
			// Positive callbacks run before the single-choice selection callback.
			ServiceStarter.invokeAll(dialog.positiveCallbacks, dialog);
			ItemAdapter items = DialogLists.getAdapter(dialog);
			if (!(items instanceof ChoiceAdapter)) {
				items = null;
			}
			ChoiceAdapter adapter = (ChoiceAdapter) items;
			if (adapter != null) {
				int selected = adapter.selectedIndex;
				// -1 means nothing is selected; the selection callback gets the index and its item
				// only when one is.
				if (selected > -1) {
					TripleCallback callback = adapter.selectionCallback;
					if (callback != null) {
						Unit unused = (Unit) callback.invoke(adapter.dialog, Integer.valueOf(selected), adapter.items.get(adapter.selectedIndex));
					}
				}
			}
		} else if (ordinal == 1) {
			ServiceStarter.invokeAll(dialog.negativeCallbacks, dialog);
		} else if (ordinal == 2) {
			ServiceStarter.invokeAll(dialog.neutralCallbacks, dialog);
		}
		// Applies after the callbacks for every button, so callbacks still see the dialog shown.
		if (dialog.autoDismiss) {
			dialog.dismiss();
		}
	}
}
