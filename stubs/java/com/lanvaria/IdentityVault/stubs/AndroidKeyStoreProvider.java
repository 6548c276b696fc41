package com.lanvaria.IdentityVault.stubs;

import java.security.Key;
import java.security.Provider;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the device's "AndroidKeyStore" provider, which Robolectric does not have. It is
 * software: keys are kept in this process's memory, nothing is inside secure hardware, and the
 * user authentication a key asks for is not enforced. The start and the tests register it with
 * Security.addProvider, as the device would; the plug-in's own code never does.
 */
public class AndroidKeyStoreProvider extends Provider {
    /** The keys by alias, shared by every KeyStore instance like the device's keystore. */
    static final ConcurrentHashMap<String, Key> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device keystore");
        // Only these three services; the device provider also registers RSA, EC and HMAC.
        put("KeyStore.AndroidKeyStore", StubKeyStoreSpi.class.getName());
        put("KeyGenerator.AES", StubKeyGeneratorSpi.class.getName());
        put("SecretKeyFactory.AES", StubSecretKeyFactorySpi.class.getName());
    }
}
