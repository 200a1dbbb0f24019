// Stand-in for Volley's VolleyLog (obfuscated name c.a.b.v): a = log tag.
package c.a.b;

public class v {
    public static String a = "Volley";
}
