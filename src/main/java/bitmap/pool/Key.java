package bitmap.pool;

/**
 * A pooled key: once its holder is done with it, offer() hands it back to the pool it came from.
 */
public interface Key {

    void offer();
}
