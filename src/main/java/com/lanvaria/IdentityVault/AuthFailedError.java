/*
 * Vault error with code 5; CryptoData raises it for a wrong passcode.
 */
package com.lanvaria.IdentityVault;

public class AuthFailedError extends VaultError {
    public AuthFailedError() {
        super("Authentication failed", 5);
    }
}
