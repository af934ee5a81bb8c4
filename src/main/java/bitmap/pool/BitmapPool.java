/*
 * Bitmap pool contract: fetch, return, trim and clear pooled bitmaps.
 */
package bitmap.pool;

import android.graphics.Bitmap;

public interface BitmapPool {

    Bitmap getBitmap(int i, int j, Bitmap.Config config);

    Bitmap getDirtyBitmap(int i, int j, Bitmap.Config config);

    void put(Bitmap bm);

    void trimMemory(int i);

    void clearMemory();


}
