package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.cameranewvision.R;

import colors.ListBuilder;

public final class MaterialThemeRadioButton extends AppCompatRadioButton {
    public ColorStateList tintList;
    public boolean useMaterialThemeColors;

    public static final int[][] ENABLED_CHECKED_STATES = {new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};

    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.tintList == null) {
            int[] stateColors = new int[4];
            int colorControlActivated = ListBuilder.resolveColor(this, R.attr.colorControlActivated);
            int colorOnSurface = ListBuilder.resolveColor(this, R.attr.colorOnSurface);
            int colorSurface = ListBuilder.resolveColor(this, R.attr.colorSurface);
            stateColors[0] = ListBuilder.layer(colorSurface, 1.0f, colorControlActivated);
            stateColors[1] = ListBuilder.layer(colorSurface, 0.54f, colorOnSurface);
            stateColors[2] = ListBuilder.layer(colorSurface, 0.38f, colorOnSurface);
            stateColors[3] = ListBuilder.layer(colorSurface, 0.38f, colorOnSurface);
            this.tintList = new ColorStateList(ENABLED_CHECKED_STATES, stateColors);
        }
        return this.tintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.useMaterialThemeColors && getButtonTintList() == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            setButtonTintList(getMaterialThemeColorsTintList());
        } else {
            setButtonTintList(null);
        }
    }

    public MaterialThemeRadioButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }
}
