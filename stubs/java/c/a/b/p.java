// Stand-in for Volley's Response (obfuscated name c.a.b.p): b_2 = Listener, a_2 = ErrorListener.
package c.a.b;

public class p {
    public interface b_2<T> {
        void a(T response);
    }

    public interface a_2 {
        void a(u error);
    }
}
