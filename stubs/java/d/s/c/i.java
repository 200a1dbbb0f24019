// Stand-in for kotlin Lambda: the base of function objects (arity 0 or 1 here).
package d.s.c;

public abstract class i {
    public i(int arity) {
    }
}
