package com.lanvaria.IdentityVault;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Device-security vault for weak biometrics: values only under the keystore layer, and stored data
 * is read only after BiometricPromptActivity reports a successful prompt for this vault.
 */
public class DeviceSecurityWeakVault extends VaultBase {
  /**
   * Set by a successful prompt, and dropped again by every lock.
   */
  protected boolean authenticated = false;

  public DeviceSecurityWeakVault(IdentityVaultConfig config, AppCompatActivity activity) {
    super(config, activity);
  }

  public void setIsAuthenticated(boolean authenticated) {
    this.authenticated = authenticated;
  }

  @Override
  protected String getVaultType() {
    return "DeviceSecurity";
  }

  @Override
  protected String getVaultStrength() {
    return "Weak";
  }

  @Override
  public void unlock(boolean vaultCreationAllowed) throws VaultError {
    // A new vault opens without a prompt; stored data needs one.
    if (this.isLocked() && this.doesVaultExist() && !this.authenticated) {
      throw new MissingBiometricsError();
    }
    super.unlock(vaultCreationAllowed);
  }

  @Override
  public void lock(boolean isTimeout) {
    // The flag is cleared before super.lock, so reading data again needs a new prompt.
    this.authenticated = false;
    super.lock(isTimeout);
  }

  @Override
  public void requestBiometricPrompt() throws VaultError {
    // The check follows the config's deviceSecurityType; for example, "SystemPasscode" needs only
    // a device passcode.
    if (!VaultManager.canDeviceAuthenticate(this.config, this.activity)) {
      throw new SecurityNotAvailableError();
    }
  }
}
