// Stand-in for Play Integrity's IntegrityTokenRequest and its Builder.
package com.google.android.play.core.integrity;

public class IntegrityTokenRequest {
    final String nonce;

    private IntegrityTokenRequest(String nonce) {
        this.nonce = nonce;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String nonce;

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        /**
         * An unset nonce stays null here, where Play Integrity's builder throws on build without
         * one.
         */
        public IntegrityTokenRequest build() {
            return new IntegrityTokenRequest(nonce);
        }
    }
}
