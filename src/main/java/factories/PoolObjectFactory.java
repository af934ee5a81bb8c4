/*
 * Makes pool objects chosen by a fixed index: index 8 gives a new RefCountedResource on each
 * create() call, and any other index is accepted by the constructor but makes create() throw
 * IllegalArgumentException.
 */
package factories;

import resource.RefCountedResource;

/**
 * Makes new pool objects; the index picks which kind.
 */
public final class PoolObjectFactory {
    public final int index;

    public PoolObjectFactory(int index) {
        this.index = index;
    }

    public Object create() {
        switch (this.index) {
            case 8:
                return new RefCountedResource();
            default:
                throw new IllegalArgumentException("No factory for index " + this.index);
        }
    }
}
