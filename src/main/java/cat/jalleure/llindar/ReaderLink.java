/*
 * Keeps a server address on the device encrypted with AES-GCM under an Android Keystore key.
 * deviceKey fetches or creates the key, and seal encrypts the entry URL while binding it to the
 * base URL as associated data. open reverses seal, and it must be given the same base URL that was
 * used when sealing, or authentication fails.
 */
package cat.jalleure.llindar;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Encrypts the device pairing with an Android Keystore key. */
final class ReaderLink {
    private static final String ALIAS = "llindar.reader.link.v1";
    private static final int IV_BYTES = 12;

    /**
     * The key under ALIAS is reused when present, so every call after the first returns the same
     * key and earlier sealed blobs stay readable.
     */
    static SecretKey deviceKey() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        SecretKey key = (SecretKey) keys.getKey(ALIAS, null);
        if (key != null) {
            return key;
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }

    static String seal(SecretKey key, ServerAddress server) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed here, so the cipher chooses one, which getIV reads back below.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(server.url.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(server.entryUrl.getBytes(StandardCharsets.UTF_8));
        // The layout is a 12-byte IV followed by the ciphertext with its 16-byte GCM tag appended.
        byte[] blob = ByteBuffer.allocate(IV_BYTES + encrypted.length)
            .put(cipher.getIV())
            .put(encrypted)
            .array();
        return Base64.getEncoder().encodeToString(blob);
    }

    static ServerAddress open(SecretKey key, String url, String sealed)
        throws GeneralSecurityException {
        byte[] blob = Base64.getDecoder().decode(sealed);
        // Anything shorter than an IV plus a full tag cannot be valid, so it is rejected before
        // the cipher runs.
        if (blob.length < IV_BYTES + 16) {
            throw new GeneralSecurityException("Invalid reader link");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key,
            new GCMParameterSpec(128, blob, 0, IV_BYTES));
        cipher.updateAAD(url.getBytes(StandardCharsets.UTF_8));
        String entry = new String(cipher.doFinal(blob, IV_BYTES, blob.length - IV_BYTES),
            StandardCharsets.UTF_8);
        ServerAddress server = ServerAddress.parse(entry);
        // A different base URL already fails the tag check through the associated data. This check
        // also rejects a decrypted entry whose parsed base URL does not match.
        if (!server.url.equals(url)) {
            throw new GeneralSecurityException("Reader origin changed");
        }
        return server;
    }
}
