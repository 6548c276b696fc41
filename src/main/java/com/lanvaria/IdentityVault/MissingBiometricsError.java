/*
 * Vault error with code 3; the weak vault raises it when stored data is unlocked without a prompt.
 */
package com.lanvaria.IdentityVault;

public class MissingBiometricsError extends VaultError {
    public MissingBiometricsError() {
        super("The vault needs the biometric prompt before it can be unlocked", 3);
    }
}
