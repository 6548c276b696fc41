package com.lanvaria.IdentityVault;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Single AES/GCM keys in the AndroidKeyStore: the vault data keys of CryptoData and the older
 * single biometric key of DeviceSecurityStrongVault.
 */
public class BiometricCipherHelper {
    private static final String CIPHER_INSTANCE = "AES/GCM/NoPadding";

    /**
     * A null iv gives an encryption cipher (the keystore picks the IV), else a decryption cipher
     * for that IV. The key is created on first use.
     */
    public static Cipher getCipher(String alias, byte[] iv, boolean userAuthenticationRequired) throws VaultError {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore is opened with load(null); it takes no stream and no password.
            keyStore.load(null);

            // An existing key is reused as it is, so userAuthenticationRequired only counts when
            // the key is first made.
            if (!keyStore.containsAlias(alias)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setUserAuthenticationRequired(userAuthenticationRequired)
                        .build());
                keyGenerator.generateKey();
            }
            SecretKey key = (SecretKey) keyStore.getKey(alias, null);

            Cipher cipher = Cipher.getInstance(CIPHER_INSTANCE);
            if (iv == null) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } else {
                // The tag is 128 bits; the IV must be the one the encrypting cipher produced.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            }
            return cipher;
        } catch (Exception e) {
            // Every failure, a missing or unusable key included, becomes a plain VaultError with
            // code 0.
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    public static void removeKey(String alias) throws VaultError {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Removing an alias that does not exist does nothing.
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
        } catch (Exception e) {
            throw new VaultError(e.getLocalizedMessage());
        }
    }
}
