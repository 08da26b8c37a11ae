package coroutines;

/** Text helpers for toString. */
public final class Strings {

    private Strings() {
    }

    /** The object's identity hash in hex. */
    public static String hexHash(Object o) {
        return Integer.toHexString(System.identityHashCode(o));
    }
}
