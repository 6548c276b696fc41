package com.lanvaria.IdentityVault;

import androidx.appcompat.app.AppCompatActivity;

public class CustomPasscodeVault extends VaultBase {

  public CustomPasscodeVault(IdentityVaultConfig config, AppCompatActivity activity) {
    super(config, activity);
  }

  @Override
  protected String getVaultType() {
    return "CustomPasscode";
  }

  @Override
  protected String getVaultStrength() {
    return "None";
  }

  /**
   * Without a passcode the data would be read or created without its passcode layer, so the
   * unlock is refused instead.
   */
  @Override
  public void unlock(boolean vaultCreationAllowed) throws VaultError {
    // Example: a locked vault with stored data and no passcode throws; a locked vault with no data
    // and creation not allowed goes on to super.
    if (this.isLocked() && this.customPasscode == null && (this.doesVaultExist() || vaultCreationAllowed)) {
      throw new AuthFailedError();
    }
    super.unlock(vaultCreationAllowed);
  }

  /**
   * The limit is read from the current config on every decrypt; when the config does not clear
   * the vault, failures never reach it.
   */
  @Override
  protected void getData() throws VaultError {
    if (this.config.shouldClearVaultAfterTooManyFailedAttempts) {
      // The attempt count is taken as it stands; nothing here sets a lower or upper bound.
      this.allowedInvalidUnlockAttempts = this.config.customPasscodeInvalidUnlockAttempts;
    } else {
      this.allowedInvalidUnlockAttempts = Integer.MAX_VALUE;
    }
    super.getData();
  }

}
