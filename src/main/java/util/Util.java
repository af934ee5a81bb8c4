package util;

public final class Util {
    public static final char[] CHAR_TABLE = "0123456789abcdef".toCharArray();

    private Util() {
    }

    /**
     * Two nulls count as equal; otherwise a.equals(b).
     */
    public static boolean bothNullOrEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
