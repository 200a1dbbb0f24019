// Stand-in for gms tasks OnSuccessListener.
package c.e.a.c.g;

public interface f_2<T> {
    void b(T result);
}
