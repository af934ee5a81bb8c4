/*
 * Key pairing a size with a Bitmap.Config, returned to its owning ArrayPool by offer() and matched
 * in equals and hashCode on both fields.
 */
package bitmap.pool;

import android.graphics.Bitmap;

import util.Util;

public final class BitmapKey implements Key {
    public final ArrayPool pool;
    public int size;
    public Bitmap.Config config;

    public BitmapKey(ArrayPool pool) {
        this.pool = pool;
    }

    @Override
    public final void offer() {
        this.pool.put(this);
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof BitmapKey) {
            BitmapKey otherKey = (BitmapKey) other;
            // The config goes through Util.bothNullOrEqual rather than a direct equals call, so a
            // null config here does not throw.
            return this.size == otherKey.size && Util.bothNullOrEqual(this.config, otherKey.config);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int result = this.size;
        Bitmap.Config config = this.config;
        // A null config adds 0, so size 2 with no config hashes to 62, the same as its size times
        // 31.
        return (result * 31) + (config != null ? config.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return BitmapKeyFormat.describe(this.size, this.config);
    }
}
