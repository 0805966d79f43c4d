package unnamed;

/**
 * Null-safe equality for ArrayMapBase.
 */
public class ObjectEquality {

    public static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
