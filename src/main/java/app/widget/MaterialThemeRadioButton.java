/*
 * RadioButton that can tint its button with colours blended from the current theme's Material
 * attributes. setUseMaterialThemeColors either applies a lazily built, cached tint list or clears
 * the tint, and onAttachedToWindow reapplies the themed tint when the flag is set but no tint is
 * present.
 */
package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.cameranewvision.R;
import com.google.android.material.color.MaterialColors;

public final class MaterialThemeRadioButton extends AppCompatRadioButton {
    public ColorStateList tintList;
    public boolean useMaterialThemeColors;

    /**
     * A ColorStateList uses the first row that matches, so these rows line up with stateColors
     * indices 0-3: enabled checked, enabled unchecked, disabled checked, disabled unchecked.
     */
    public static final int[][] ENABLED_CHECKED_STATES = {new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once and cached, so theme colours are read at first use only.
        if (this.tintList == null) {
            int[] stateColors = new int[4];
            int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
            // Each colour overlays a theme colour on the surface at an alpha: checked uses the
            // full activated colour, unchecked onSurface at 54%, and both disabled states
            // onSurface at 38%.
            stateColors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1.0f);
            stateColors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
            stateColors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            stateColors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            this.tintList = new ColorStateList(ENABLED_CHECKED_STATES, stateColors);
        }
        return this.tintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only applies when no tint is set, so a tint list assigned elsewhere is not overwritten.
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
