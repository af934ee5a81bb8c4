/*
 * Resolves the theme's colorPrimary from the held context on each invoke: index 0 returns it as
 * is, and any other index returns a translucent copy.
 */
package dialog.ui;

import android.content.Context;
import android.graphics.Color;

import com.afollestad.materialdialogs.utils.MDUtil;
import com.cameranewvision.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ColorSupplier extends Lambda implements Function0 {
	public final int index;
	public final Context context;

	public ColorSupplier(Context context, int i) {
		super(0);
		this.index = i;
		this.context = context;
	}

	@Override
	public final Object invoke() {
		switch (this.index) {
			case 0:
				return MDUtil.INSTANCE.resolveColor(this.context, null, Integer.valueOf(R.attr.colorPrimary), null);
			default:
				// primary color at 12% opacity
				int primary = MDUtil.INSTANCE.resolveColor(this.context, null, Integer.valueOf(R.attr.colorPrimary), null);
				// 255 * 0.12f is 30.6, which the cast truncates to alpha 30; red, green and blue
				// come unchanged from the primary color.
				return Color.argb((int) (255 * 0.12f), Color.red(primary), Color.green(primary), Color.blue(primary));
		}
	}
}
