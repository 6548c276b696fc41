/*
 * Vault error with code 6, whose message says the vault was cleared.
 */
package com.lanvaria.IdentityVault;

public class TooManyFailedAttemptsError extends VaultError {
    public TooManyFailedAttemptsError() {
        super("Too many failed unlock attempts; the vault was cleared", 6);
    }
}
