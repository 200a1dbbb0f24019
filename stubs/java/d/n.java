// Stand-in for kotlin.Unit.
package d;

public final class n {
    public static final n a = new n();

    private n() {
    }
}
