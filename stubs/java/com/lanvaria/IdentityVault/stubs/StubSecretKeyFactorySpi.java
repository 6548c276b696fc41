/*
 * Answers only KeyInfo, with fixed software values (purposes encrypt and decrypt, no block modes
 * or paddings) rather than the key's own settings; a key not in the shared map gets a null alias.
 */
package com.lanvaria.IdentityVault.stubs;

import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * STAND-IN: tells a key's KeyInfo for AndroidKeyStoreProvider. The keys are software keys, so
 * none is inside secure hardware.
 */
public class StubSecretKeyFactorySpi extends SecretKeyFactorySpi {

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        if (!KeyInfo.class.equals(keySpec)) {
            throw new InvalidKeySpecException("Only KeyInfo is supported");
        }
        String alias = null;
        for (String name : AndroidKeyStoreProvider.KEYS.keySet()) {
            if (AndroidKeyStoreProvider.KEYS.get(name) == key) {
                alias = name;
            }
        }
        int purposes = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;
        return new KeyInfo(alias, false, KeyProperties.ORIGIN_GENERATED, key.getEncoded().length * 8,
                null, null, null, purposes, new String[0], new String[0], new String[0], new String[0],
                false, 0, 0, false, false, false, false, false, false, KeyProperties.SECURITY_LEVEL_SOFTWARE, 0);
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        throw new InvalidKeySpecException("Keys are made by the KeyGenerator");
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) {
        return key;
    }
}
