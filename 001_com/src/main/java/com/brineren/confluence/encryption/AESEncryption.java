/*
 * Both methods derive the same key from the passphrase through key, and encrypt draws a fresh IV
 * on each call from one shared SecureRandom, so the same text encrypts differently each time.
 * Checked crypto errors and runtime errors, such as bad Base64 or a failed tag check, come out
 * wrapped in AESEncryptionException.
 */
package com.brineren.confluence.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short secrets with AES-GCM under a key derived (SHA-256) from a passphrase, such as the
 * server id. The result is URL-safe Base64 of a random 12-byte IV followed by the cipher text, so
 * it can stand inside a URI; it decrypts only with the same passphrase.
 */
public final class AESEncryption {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * GCM's usual nonce length; decrypt reads exactly this many leading bytes as the IV.
     */
    private static final int IV_LENGTH = 12;
    /**
     * A full 16-byte tag, which doFinal appends on encrypt and checks on decrypt.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private AESEncryption() {
    }

    public static String encrypt(String plainText, String passphrase) throws AESEncryptionException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(passphrase), new GCMParameterSpec(TAG_BITS, iv));
            // The output is the UTF-8 length plus 16 tag bytes; "abc" gives 3 + 16 = 19 bytes, so
            // 12 + 19 = 31 bytes before Base64.
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
            // URL-safe alphabet without '=' padding; 31 bytes encode to 42 characters.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new AESEncryptionException("Could not encrypt", e);
        }
    }

    public static String decrypt(String encrypted, String passphrase) throws AESEncryptionException {
        try {
            byte[] in = Base64.getUrlDecoder().decode(encrypted);
            // A value no longer than the IV holds no cipher text or tag at all.
            if (in.length <= IV_LENGTH) {
                throw new AESEncryptionException("Not an encrypted value");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(passphrase), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            // Only the bytes after the IV are decrypted; a wrong passphrase or altered data fails
            // the tag check and throws.
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new AESEncryptionException("Could not decrypt", e);
        }
    }

    private static SecretKeySpec key(String passphrase) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, so any passphrase becomes a 256-bit AES key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
