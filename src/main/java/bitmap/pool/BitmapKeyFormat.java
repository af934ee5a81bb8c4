package bitmap.pool;

import android.graphics.Bitmap;

/**
 * Text form of a bitmap key: its size in brackets, then its config in parentheses.
 */
public final class BitmapKeyFormat {

    private BitmapKeyFormat() {
    }

    public static String describe(int size, Bitmap.Config config) {
        return "[" + size + "](" + config + ")";
    }
}
