// Stand-in for Volley's VolleyError (obfuscated name c.a.b.u): d = the response of an HTTP error, else null.
package c.a.b;

public class u extends Exception {
    public final k d;

    public u(k response, Throwable cause) {
        super(response != null ? "HTTP " + response.a : cause == null ? null : cause.toString(), cause);
        d = response;
    }
}
