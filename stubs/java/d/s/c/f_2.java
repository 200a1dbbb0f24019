// Stand-in for kotlin DefaultConstructorMarker.
package d.s.c;

public final class f_2 {
    private f_2() {
    }
}
