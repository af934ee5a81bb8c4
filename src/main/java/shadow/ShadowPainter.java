/*
 * Holds paints, a path and three colors for drawing a shadow, with gradient stop arrays shared
 * across all instances. updateColors derives start, mid and end colors from one base color at
 * alpha 68, 20 and 0, and fills with the start color.
 */
package shadow;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public final class ShadowPainter {
    public static final int[] cornerColors;
    public static final float[] cornerStops;
    public static final int[] edgeColors;
    public static final float[] edgeStops;


    static {
        // Each color array is sized to match its stop array: three entries for corners and four
        // for edges.
        cornerColors = new int[3];
        cornerStops = new float[]{0.0F, 0.5F, 1.0F};
        edgeColors = new int[4];
        edgeStops = new float[]{0.0F, 0.0F, 0.5F, 1.0F};
    }

    public final Paint cornerPaint;
    public final Paint edgePaint;
    public final Path path = new Path();
    public final Paint strokePaint;
    public final Paint fillPaint;
    public int startColor;
    public int midColor;
    public int endColor;

    {
        this.strokePaint = new Paint();
        this.fillPaint = new Paint();
        // This call must come after fillPaint is created because it sets fillPaint's color; moving
        // it higher would hit a null paint.
        this.updateColors(Color.BLACK);
        this.strokePaint.setColor(Color.TRANSPARENT);
        Paint cornerShadowPaint = new Paint(Paint.DITHER_FLAG);
        cornerShadowPaint.setStyle(Paint.Style.FILL);
        this.cornerPaint = cornerShadowPaint;
        // The edge paint copies the corner paint, so it also dithers and uses the fill style.
        this.edgePaint = new Paint(cornerShadowPaint);
    }


    public final void updateColors(int shadowColor) {
        this.startColor = ColorUtils.setAlphaComponent(shadowColor, 68);
        this.midColor = ColorUtils.setAlphaComponent(shadowColor, 20);
        this.endColor = ColorUtils.setAlphaComponent(shadowColor, 0);
        this.fillPaint.setColor(this.startColor);
    }
}
