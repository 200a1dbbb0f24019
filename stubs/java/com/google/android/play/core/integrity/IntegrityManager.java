// Stand-in for Play Integrity's IntegrityManager: a token made from the nonce; an empty nonce fails.
package com.google.android.play.core.integrity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class IntegrityManager {

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        String nonce = request.nonce;
        if (nonce == null || nonce.isEmpty()) {
            return new Task<>(null, new ApiException(new Status("Nonce is empty")));
        }
        try {
            // The token is the nonce's SHA-256; Play Integrity returns a signed, encrypted
            // verdict.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(nonce.getBytes(StandardCharsets.UTF_8));
            return new Task<>(new IntegrityTokenResponse(Base64.getUrlEncoder().withoutPadding().encodeToString(hash)), null);
        } catch (NoSuchAlgorithmException e) {
            return new Task<>(null, e);
        }
    }
}
