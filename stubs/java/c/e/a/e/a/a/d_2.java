// Stand-in for Play Integrity's IntegrityTokenRequest and its Builder.
package c.e.a.e.a.a;

public class d_2 {
    final String nonce;

    private d_2(String nonce) {
        this.nonce = nonce;
    }

    /** builder */
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private String nonce;

        /** setNonce */
        public Builder b(String nonce) {
            this.nonce = nonce;
            return this;
        }

        /** build */
        public d_2 a() {
            return new d_2(nonce);
        }
    }
}
