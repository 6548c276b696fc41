/*
 * Makes AES keys from random bytes and puts them in the shared map under the spec's alias; unlike
 * device keys, whose getEncoded gives null, these expose their material.
 */
package com.lanvaria.IdentityVault.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN: AES key generation of AndroidKeyStoreProvider; the key is kept under the spec's alias.
 */
public class StubKeyGeneratorSpi extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random = new SecureRandom();

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
        this.spec = (KeyGenParameterSpec) params;
        if (random != null) {
            this.random = random;
        }
    }

    @Override
    protected void engineInit(SecureRandom random) {
        throw new IllegalStateException("A KeyGenParameterSpec is required");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        throw new IllegalStateException("A KeyGenParameterSpec is required");
    }

    @Override
    protected SecretKey engineGenerateKey() {
        int keySize = this.spec.getKeySize() > 0 ? this.spec.getKeySize() : 256;
        byte[] material = new byte[keySize / 8];
        this.random.nextBytes(material);
        SecretKey key = new SecretKeySpec(material, "AES");
        AndroidKeyStoreProvider.KEYS.put(this.spec.getKeystoreAlias(), key);
        return key;
    }
}
