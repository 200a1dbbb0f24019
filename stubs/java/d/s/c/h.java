// Stand-in for kotlin Intrinsics: null checks and float equality.
package d.s.c;

public class h {
    /** checkNotNullParameter */
    public static void e(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + paramName);
        }
    }

    /** checkNotNullExpressionValue */
    public static void d(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    /** areEqual */
    public static boolean a(float first, float second) {
        return Float.compare(first, second) == 0;
    }
}
