/*
 * Vault variant reported as type "SecureStorage" with strength "None", whose data stays in memory
 * once loaded: unlock only loads it to surface errors, and lock does nothing.
 */
package com.lanvaria.IdentityVault;

import androidx.appcompat.app.AppCompatActivity;

public class SecureStorageVault extends VaultBase {

  public SecureStorageVault(IdentityVaultConfig config, AppCompatActivity activity) {
    super(config, activity);
  }

  @Override
  protected String getVaultType() {
    return "SecureStorage";
  }

  @Override
  protected String getVaultStrength() {
    return "None";
  }

  @Override
  public void unlock(boolean shouldAllowNewVaultCreation) throws VaultError {
    // Loads the data so that any errors manifest, without invoking the unlock callback
    if (this.isLocked()) {
      if (this.doesVaultExist() || shouldAllowNewVaultCreation) {
        this.getData();
      }
    }
  }

  /**
   * Overridden so in-memory data is never dropped and the base lock callback never fires.
   */
  @Override
  public void lock(boolean isTimeout) {
    // no-op
  }

}
