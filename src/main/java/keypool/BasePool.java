package keypool;

import bitmap.pool.Key;

import java.util.Queue;

/**
 * Keeps keys that were offered back, so get() can hand one out again instead of making a new one.
 */
public abstract class BasePool {
    // Keys offered back; the subclass creates the queue.
    protected Queue queue;

    public abstract Key newKey();

    /**
     * Hands out a key that was offered back earlier, or a new one when none is waiting.
     */
    public Key get() {
        Key key = (Key) this.queue.poll();
        if (key == null) {
            key = newKey();
        }
        return key;
    }

    public void put(Key key) {
        this.queue.offer(key);
    }
}
