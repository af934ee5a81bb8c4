package resource;

import factorypool.Pools;
import factorypool.Releasable;
import factorypool.ResourcePool;
import factorypool.StateVerifier;

import factories.PoolObjectFactory;

/**
 * Wraps a Resource so recycling can wait while the wrapper is locked. Wrappers are reused through
 * RESOURCE_POOL.
 */
public final class RefCountedResource implements Resource, Releasable {
    public static final ResourcePool RESOURCE_POOL = Pools.create(20, new PoolObjectFactory(8));
    public final StateVerifier verifier = new StateVerifier();
    public Resource resource;
    public boolean locked;
    public boolean pendingRecycle;

    public final synchronized void unlock() {
        this.verifier.throwIfRecycled();
        if (!this.locked) {
            throw new IllegalStateException("Already unlocked");
        } else {
            this.locked = false;
            // A recycle() made while locked was only recorded, so it completes here once the lock
            // is dropped.
            if (this.pendingRecycle) {
                this.recycle();
            }

        }
    }

    @Override
    public final int getSize() {
        return this.resource.getSize();
    }

    @Override
    public final StateVerifier getVerifier() {
        return this.verifier;
    }

    @Override
    public final Class getResourceClass() {
        return this.resource.getResourceClass();
    }

    @Override
    public final synchronized void recycle() {
        this.verifier.throwIfRecycled();
        // Recorded first so that, if still locked, unlock() can finish the recycle later.
        this.pendingRecycle = true;
        if (!this.locked) {
            this.resource.recycle();
            // Cleared before pooling, so the pooled wrapper keeps no reference. get() and
            // getSize() throw NullPointerException until a new resource is set. The recycle is
            // done, so a reused wrapper starts with no pending one.
            this.resource = null;
            this.pendingRecycle = false;
            RESOURCE_POOL.release(this);
        }

    }

    @Override
    public final Object get() {
        return this.resource.get();
    }


}
