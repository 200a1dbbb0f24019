// Stand-in for kotlin Function1.
package d.s.b;

public interface l<P1, R> {
    R a(P1 p1);
}
