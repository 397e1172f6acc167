/*
 * Keeps the cipher keys of one reader connection and decrypts incoming frame data with the key
 * that matches its authentication state.
 */
package com.abc.bluetoothTerminalfactory.frame;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The keys of one reader connection: the model key (authKey) until AUTH completes, the session
 * key after it. Both sides use AES/CBC/NoPadding with the same all-zero iv.
 */
public final class CipherState {
    public Cipher cipher;
    public final IvParameterSpec iv = new IvParameterSpec(new byte[16]);
    public SecretKeySpec authKey;
    public SecretKeySpec maskKey;
    public SecretKeySpec sessionKey;
    public boolean authenticated;

    // Undoes PacketEncoder's encryption, with the same key choice
    public synchronized byte[] decrypt(final byte[] data) {
        try {
            // Makes a new Cipher on each call, under the object lock because the instance is
            // stored in a shared field. With NoPadding the data must be a whole number of 16-byte
            // blocks, and any cipher failure becomes IllegalArgumentException. A wrong key raises
            // nothing; it only yields different bytes.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, authenticated ? sessionKey : authKey, iv);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot decrypt", e);
        }
    }
}
