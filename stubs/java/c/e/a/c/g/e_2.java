// Stand-in for gms tasks OnFailureListener.
package c.e.a.c.g;

public interface e_2 {
    void d(Exception e);
}
