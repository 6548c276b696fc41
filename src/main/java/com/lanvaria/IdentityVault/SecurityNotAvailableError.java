/*
 * Vault error with code 4; the weak vault raises it when the device cannot authenticate.
 */
package com.lanvaria.IdentityVault;

public class SecurityNotAvailableError extends VaultError {
    public SecurityNotAvailableError() {
        super("Device security is not available for this vault", 4);
    }
}
