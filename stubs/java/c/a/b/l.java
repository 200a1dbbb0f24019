// Stand-in for Volley's NoConnectionError (obfuscated name c.a.b.l).
package c.a.b;

public class l extends u {
    public l(Throwable cause) {
        super(null, cause);
    }
}
