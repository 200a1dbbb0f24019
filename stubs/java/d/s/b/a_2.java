// Stand-in for kotlin Function0.
package d.s.b;

public interface a_2<R> {
    R b();
}
