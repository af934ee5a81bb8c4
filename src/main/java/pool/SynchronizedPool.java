package pool;

import androidx.core.util.Pools;

import kotlin.jvm.internal.Intrinsics;

public final class SynchronizedPool extends Pools.SimplePool {
    public final Object lock = new Object();

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public final boolean release(Object instance) {
        // Null instances are rejected before the lock is taken.
        Intrinsics.checkNotNullParameter(instance, "instance");
        // Both release and acquire hold the same lock, so SimplePool's state is never touched by
        // two threads at once.
        synchronized (this.lock) {
            return super.release(instance);
        }
    }

    @Override
    public final Object acquire() {
        synchronized (this.lock) {
            return super.acquire();
        }
    }


}
