package com.lanvaria.IdentityVault;

/**
 * Process-wide state shared between vaults: the vault that a migration is setting up, or null.
 */
public class StateStore {
    /**
     * Set only around the unlock in migrateDeviceSecurityVault and cleared in its finally block.
     */
    public static VaultBase pendingVault;
}
