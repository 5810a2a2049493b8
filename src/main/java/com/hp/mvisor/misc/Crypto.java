/*
 * Seals a single token with AES-GCM under a 128-bit key generated once at class load and held only
 * in memory. saltedToken replaces the stored value, getToken hands it out still sealed, and
 * decrypt opens it, so a token sealed in one JVM run cannot be opened in another.
 */
package com.hp.mvisor.misc;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps the controller's service token encrypted in memory, under a key made at run time.
 */
public final class Crypto {

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final SecretKey KEY = newKey();
    /**
     * Null until saltedToken first runs; volatile so a token stored on one thread is seen by
     * readers on others.
     */
    private static volatile byte[] token;

    private Crypto() {
    }

    private static SecretKey newKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128, RANDOM);
            return generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the token, encrypted: the IV followed by the cipher text. */
    public static void saltedToken(String plainToken) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(plainToken.getBytes(UTF_8));
        // Layout is the IV, then the cipher text with GCM's 16-byte tag appended; for example, a
        // 16-byte token becomes 12 + 16 + 16 = 44 bytes.
        byte[] stored = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, stored, IV_LENGTH, sealed.length);
        token = stored;
    }

    /** The stored token, still encrypted. */
    public static byte[] getToken() {
        return token;
    }

    public static String decrypt(byte[] sealed) throws InvalidKeyException {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            // Takes the IV from the first 12 bytes and decrypts the rest; a wrong tag or altered
            // bytes surface as IllegalStateException, while InvalidKeyException is rethrown as
            // declared.
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, sealed, 0, IV_LENGTH));
            return new String(cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH), UTF_8);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh random UUID without its dashes. */
    public static StringBuffer getTrimmedUuid() {
        // A UUID string holds 32 lowercase hex digits and four dashes, so the result is 32 hex
        // characters.
        return new StringBuffer(UUID.randomUUID().toString().replace("-", ""));
    }
}
