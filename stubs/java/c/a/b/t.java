// Stand-in for Volley's TimeoutError (obfuscated name c.a.b.t).
package c.a.b;

public class t extends u {
    public t(Throwable cause) {
        super(null, cause);
    }
}
