// Stand-in for Play Integrity's IntegrityManager: a token made from the nonce; an empty nonce fails.
package c.e.a.e.a.a;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class IntegrityManager {

    /** requestIntegrityToken */
    public Task<e_2> a(d_2 request) {
        String nonce = request.nonce;
        if (nonce == null || nonce.isEmpty()) {
            return new Task<>(null, new com.google.android.gms.common.api.b_2(new Status("Nonce is empty")));
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(nonce.getBytes(StandardCharsets.UTF_8));
            return new Task<>(new e_2(Base64.getUrlEncoder().withoutPadding().encodeToString(hash)), null);
        } catch (NoSuchAlgorithmException e) {
            return new Task<>(null, e);
        }
    }
}
