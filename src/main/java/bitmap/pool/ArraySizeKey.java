/*
 * Key pairing a size with an array class, which hands itself back to its owning ArrayPool through
 * offer().
 */
package bitmap.pool;

public final class ArraySizeKey implements Key {
    public final ArrayPool pool;
    public int size;
    public Class arrayClass;

    public ArraySizeKey(ArrayPool pool) {
        this.pool = pool;
    }

    @Override
    public final void offer() {
        this.pool.put(this);
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof ArraySizeKey) {
            ArraySizeKey otherKey = (ArraySizeKey) other;
            // Classes are compared by identity, so keys match only when the size and the exact
            // same Class object both match.
            return this.size == otherKey.size && this.arrayClass == otherKey.arrayClass;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int result = this.size;
        Class cls = this.arrayClass;
        // A null class adds 0, so size 4 with no class hashes to 124.
        return (result * 31) + (cls != null ? cls.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "Key{size=" + this.size + "array=" + this.arrayClass + "}";
    }
}
