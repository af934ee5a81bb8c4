/*
 * Creates lookup keys for a BasePool whose queue is an ArrayDeque with initial capacity 20: type 0
 * yields ArraySizeKey, any other type BitmapKey.
 */
package bitmap.pool;

import keypool.BasePool;

import java.util.ArrayDeque;

public final class ArrayPool extends BasePool {
    public final int poolType;

    {
        this.queue = new ArrayDeque(20);
    }

    public ArrayPool(int type) {
        this.poolType = type;
    }

    public final Key newKey() {
        switch (this.poolType) {
            case 0:
                return new ArraySizeKey(this);
            default:
                return new BitmapKey(this);
        }
    }
}
