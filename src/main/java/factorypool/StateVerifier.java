package factorypool;

/**
 * Marks a pooled object as recycled while it sits in its pool, so a use after release throws.
 */
public final class StateVerifier {
    private volatile boolean recycled;

    public void throwIfRecycled() {
        if (this.recycled) {
            throw new IllegalStateException("Already released");
        }
    }

    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }
}
