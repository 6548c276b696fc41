/*
 * Vault error with code 2; when a strong vault's cipher lookup throws it, the vault is marked
 * invalidated.
 */
package com.lanvaria.IdentityVault;

public class InvalidatedCredentialsError extends VaultError {
    public InvalidatedCredentialsError() {
        super("The vault's credentials are no longer valid", 2);
    }
}
