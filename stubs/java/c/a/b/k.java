// Stand-in for Volley's NetworkResponse (obfuscated name c.a.b.k): a = HTTP status.
package c.a.b;

public class k {
    public final int a;

    public k(int a) {
        this.a = a;
    }
}
