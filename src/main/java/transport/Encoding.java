/*
 * Wraps a non-null name as a value: two encodings are equal exactly when their names are equal,
 * and the hash derives from the name alone.
 */
package transport;

public final class Encoding {
    public final String name;

    public Encoding(final String name) {
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        this.name = name;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Encoding)) {
            return false;
        }
        final Encoding other = (Encoding) o;
        return name.equals(other.name);
    }

    @Override
    public final int hashCode() {
        // Mixing the name's hash with the constant keeps equal names giving equal hashes.
        return (1000003) ^ name.hashCode();
    }

    @Override
    public final String toString() {
        return String.format("Encoding{name=\"%s\"}", name);
    }
}
