package util;

public final class Util {

    private Util() {
    }

    /**
     * Two nulls count as equal; otherwise a.equals(b).
     */
    public static boolean bothNullOrEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
