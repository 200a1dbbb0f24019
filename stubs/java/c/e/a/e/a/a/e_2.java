// Stand-in for Play Integrity's IntegrityTokenResponse.
package c.e.a.e.a.a;

public class e_2 {
    private final String token;

    e_2(String token) {
        this.token = token;
    }

    /** token */
    public String a() {
        return token;
    }
}
