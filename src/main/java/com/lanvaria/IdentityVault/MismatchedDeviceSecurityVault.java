package com.lanvaria.IdentityVault;

/**
 * Raised when a DeviceSecurity vault no longer matches the device; VaultPlugin migrates the vault
 * of this config instead of sending this error.
 */
public class MismatchedDeviceSecurityVault extends VaultError {
    /**
     * The config the vault is migrated to, kept with the error.
     */
    public final IdentityVaultConfig config;

    public MismatchedDeviceSecurityVault(IdentityVaultConfig config) {
        super("The vault's device security does not match the device", 8);
        this.config = config;
    }
}
