package auth;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Challenge and response login, used by both ends: the server issues a random key, the client
 * answers with a digest of key and password, and the server checks it against the secret it
 * holds. The password itself never goes on the wire.
 */
public class ConnectionCounter {

    private final SecureRandom random = new SecureRandom();

    /**
     * A fresh random key for one login; it does not depend on the secret.
     */
    public Serializable createKey(String secret) {
        byte[] key = new byte[20];
        random.nextBytes(key);
        return key;
    }

    /**
     * SHA-256 of the key followed by the password (a null password counts as empty).
     */
    public Serializable createCredentials(Serializable key, String password) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update((byte[]) key);
        digest.update((password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
        return digest.digest();
    }

    /**
     * True when the credentials answer the key with the secret; a null secret (security off)
     * asks for no password.
     */
    public boolean authenticate(Serializable key, Serializable credentials, String secret) throws NoSuchAlgorithmException {
        if (secret == null)
            return true;
        return MessageDigest.isEqual((byte[]) createCredentials(key, secret), (byte[]) credentials);
    }
}
