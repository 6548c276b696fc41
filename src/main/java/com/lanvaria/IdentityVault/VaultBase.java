/*
 * Base class for vaults that holds a decrypted string map in memory, where a null map means
 * locked, and persists it through two SharedPreferences files. One file keeps the encrypted "data"
 * entry; the other keeps vaultType, vaultDeviceSecurityType, vaultStrength, the isEmpty flag and
 * the failed-unlock counter. Reads and writes call unlock first, which runs getData to decrypt via
 * CryptoData, and writes re-encrypt the whole map through storeData. Subclasses supply type and
 * strength strings and may override lock and unlock, while app lifecycle handlers lock the vault
 * after a background timeout and reopen it on load.
 */
package com.lanvaria.IdentityVault;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.arch.core.util.Function;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

// VaultBase
// This class will be extended for each Vault Type

abstract class VaultBase {
    protected final AppCompatActivity activity;
    public IdentityVaultConfig config;

    /**
     * Prefs file names and the biometric alias come from VaultManager for this config; clear also
     * passes all three to BiometricCipherHelper.removeKey.
     */
    protected String dataSharedPrefsName;
    protected String persistedValuesSharedPrefsName;
    protected String biometricCypherKey;

    /**
     * Null exactly when locked; isLocked and checkIfVaultExists both rely on this.
     */
    protected HashMap<String, String> data;
    /**
     * Passed to CryptoData for encryption and decryption, except in DeviceSecurityStrongVault,
     * which uses its masterPasscode instead.
     */
    protected String customPasscode;

    // Max # of failed unlock attempts for custom passcode vaults
    // if reached, vault is cleared
    protected int allowedInvalidUnlockAttempts = 0;

    protected Function<Void, Void> onUnlockCallback;
    protected Function<Boolean, Void> onLockCallback;
    protected Function<ErrorCallbackArgs, Void> onErrorCallback;

    /**
     * Set only while lockAfterBackgrounded is configured, and reset on every resume.
     */
    protected Date backgroundEnteredAt;

    abstract protected String getVaultType();
    abstract protected String getVaultStrength();

    public VaultBase(IdentityVaultConfig config, AppCompatActivity activity) {
        this.config = config;
        this.activity = activity;

        HashMap<String, Object> sharedPrefs = VaultManager.getVaultSharedPrefNameAndBiometricsCypherKey(config, activity);
        this.dataSharedPrefsName = (String)sharedPrefs.get("dataSharedPrefsName");
        this.persistedValuesSharedPrefsName = (String)sharedPrefs.get("persistedValuesSharedPrefsName");
        this.biometricCypherKey = (String)sharedPrefs.get("biometricCypherKey");
    }

    // GETTERS

    public static String getPersistedVaultType(String prefsName, AppCompatActivity a) throws VaultError {
        // The static readers return null when the key was never stored or was removed by clear or
        // clearTypes.
        SharedPreferences persistedSharedPrefs = a.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return persistedSharedPrefs.getString("vaultType", null);
    }

    public static String getPersistedVaultDeviceSecurityType(String prefsName, AppCompatActivity a) {
        SharedPreferences persistedSharedPrefs = a.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return persistedSharedPrefs.getString("vaultDeviceSecurityType", null);
    }

    public static String getPersistedVaultStrength(String prefsName, AppCompatActivity a) {
        SharedPreferences persistedSharedPrefs = a.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return persistedSharedPrefs.getString("vaultStrength", null);
    }

    /**
     * Still the existence check used by getValue, getKeys, lock and unlock.
     */
    @Deprecated
    public boolean doesVaultExist() {
        return this.checkIfVaultExists();
    }

    public boolean isEmpty() {
        // Reads a persisted flag, so it answers while locked without decrypting anything.
        return this.getIsEmptyFlag();
    }

    public boolean isLocked() {
        return this.data == null;
    }

    public String getValue(String key) throws VaultError {
        // Returns null both when no vault is stored and when the key is absent; otherwise unlock
        // may decrypt and fire the unlock callback.
        if (!this.doesVaultExist()) {
            return null; // nothing has been stored yet
        }

        this.unlock();

        return data.get(key);
    }

    public String[] getKeys() throws VaultError {
        if (!this.doesVaultExist()) {
            return null; // nothing has been stored yet
        }

        this.unlock();
        return this.data.keySet().toArray(new String[0]);
    }

    public HashMap<String, String> exportVault() throws VaultError {
        // Returns the same map object held in data, so changes made to it alter the in-memory
        // vault without being stored.
        this.unlock();
        return this.data;
    }


    // SETTERS

    public void setValue(String key, String value) throws VaultError {
        // unlock(true) creates an empty vault if none exists; the whole map is then re-encrypted
        // and saved, not just this entry.
        this.unlock();
        this.data.put(key, value);
        this.storeData();
    }

    public void setCustomPasscode(String newPasscode) throws VaultError  {
        // if is custom_passcode vault, and switching to a different passcode, unlock with the previous passcode, then re-encrypt
        if (this instanceof CustomPasscodeVault && this.customPasscode != null && !this.customPasscode.equals(newPasscode)) {
            // Export decrypts with the old passcode while it is still set; only then is the
            // passcode swapped, and importVault re-encrypts under the new one. Swapping first
            // would make a locked vault try to decrypt with the new passcode.
            HashMap<String, String> vaultData = this.exportVault();
            this.customPasscode = newPasscode;
            this.importVault(vaultData);
        } else {
            // Covers vaults that are not CustomPasscodeVault, a first passcode, and an unchanged
            // one; nothing is re-encrypted.
            this.customPasscode = newPasscode;
        }
    }


    // MAIN FUNCTIONS

    public void clear() throws VaultError {
        // Removes stored data and persisted type values, then the isEmpty flag, then drops memory
        // state so the vault reads as locked and nonexistent.
        this.clearStoredData();
        this.clearIsEmptyFlag();

        this.data = null;
        this.customPasscode = null;
        BiometricCipherHelper.removeKey(this.biometricCypherKey);
        BiometricCipherHelper.removeKey(this.dataSharedPrefsName);
        BiometricCipherHelper.removeKey(this.persistedValuesSharedPrefsName);
    }

    public void clearTypes() throws VaultError {
      try {
        // Removes only the type, device security type and strength keys; the encrypted data,
        // isEmpty flag and unlock counter stay.
        SharedPreferences persistedSharedPrefs = this.activity.getSharedPreferences(this.persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor persistedValuesEditor = persistedSharedPrefs.edit();
        persistedValuesEditor.remove("vaultType");
        persistedValuesEditor.remove("vaultDeviceSecurityType");
        persistedValuesEditor.remove("vaultStrength");
        persistedValuesEditor.apply();
      } catch (Exception e) {
        throw new VaultError(e.getLocalizedMessage());
      }
    }

    public void lock(boolean isTimeout) {
        // Does nothing when already locked; isTimeout is forwarded to the callback and is true
        // only from the appResumed timeout path.
        if (!this.isLocked() && this.doesVaultExist()) {
            this.data = null;
            this.customPasscode = null;

            if (this.onLockCallback != null) {
                this.onLockCallback.apply(isTimeout);
            }
        }
    }

    public void unlock() throws VaultError {
        // Defaults to allowing creation, so callers that store values get a fresh empty vault when
        // none exists.
        this.unlock(true);
    }

    /**
     * When locked and no vault exists with creation disallowed, nothing happens and data stays
     * null. The callback runs only after getData returns, since getData throws on failure.
     */
    public void unlock(boolean vaultCreationAllowed) throws VaultError {
        if (this.isLocked()) {
            if (this.doesVaultExist() || vaultCreationAllowed) {
                this.getData();
                // Data Returned

                if (this.onUnlockCallback != null) {
                    this.onUnlockCallback.apply(null);
                }
            }
        }
    }

    public void importVault(HashMap<String, String> vaultData) throws VaultError {
        // Unlocking first may create and save an empty vault; the whole map is then replaced by
        // vaultData and saved again.
        this.unlock();
        this.data = vaultData;
        this.storeData();
    }

    public void requestBiometricPrompt() throws VaultError  {
        // Base vaults have no biometric prompt; subclasses that support one override this.
        throw new SecurityNotAvailableError();
    }


    // EVENT LISTENERS

    public void onUnlock(Function<Void, Void> callback) {
        // Each listener slot holds one callback, and a later registration replaces the earlier
        // one.
        this.onUnlockCallback = callback;
    }

    public void onLock(Function<Boolean, Void> callback) {
        this.onLockCallback = callback;
    }

    public void onError(Function<ErrorCallbackArgs, Void> callback) {
        this.onErrorCallback = callback;
    }

    // HANDLERS FOR APP & ACTIVITY EVENTS

    protected void appLaunched() throws VaultError {
        if (this.config.unlockVaultOnLoad) {
            // Passing false avoids creating a vault at launch when none is stored yet.
            this.unlock(false);
        }
    }

    protected void appResumed() throws VaultError {
        try {
            // diff is in milliseconds and is compared directly with lockAfterBackgrounded; for
            // example, 30000 ms in the background against a setting of 20000 gives 30000 ≥ 20000,
            // so the vault locks with isTimeout true.
            if (this.config.lockAfterBackgrounded != null && this.backgroundEnteredAt != null) {
                Date endDate = new Date();
                long diff = Math.abs(endDate.getTime() - this.backgroundEnteredAt.getTime());
                if (diff >= this.config.lockAfterBackgrounded) {
                    this.lock(true);
                }
            }
            // Cleared so a later resume without a new background event cannot lock again from this
            // old timestamp.
            this.backgroundEnteredAt = null;
            // After a timeout lock, unlockVaultOnLoad reopens the vault immediately, again without
            // creating one.
            if(this.isLocked() && this.config.unlockVaultOnLoad) {
                this.unlock(false);
            }
        } catch (VaultError e){
            throw e;
        } catch (Exception e){
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    protected void backgroundEntered() {
        if (this.config.lockAfterBackgrounded != null) {
            // Recorded only when a timeout is configured, so appResumed skips the check otherwise.
            this.backgroundEnteredAt = new Date();
        }
    }

    // HELPERS

    private boolean checkIfVaultExists() {
        // While unlocked, existence is assumed even if nothing has been written to storage yet.
        if (!this.isLocked()) {
            return true; // always return true if has data
        }
        // if locked, check for storage
        SharedPreferences sharedPrefs = this.activity.getSharedPreferences(this.dataSharedPrefsName, Context.MODE_PRIVATE);
        return sharedPrefs.contains("data");
    }

    private boolean checkIfVaultStrengthConsistent() {
      // Returns false both when no strength is stored and when it differs from this subclass's
      // getVaultStrength.
      SharedPreferences persistedSharedPrefs = this.activity.getSharedPreferences(this.persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
      String persistedVaultStrength = persistedSharedPrefs.getString("vaultStrength", null);

      if (persistedVaultStrength == null) {
        return false;
      }

      if(persistedVaultStrength.equals(this.getVaultStrength())) {
        return true;
      }

      return false;
    }

    private boolean isDecryptionSuccessful(JSONObject decryptedJSON) {
      // False only when the decrypted JSON has exactly the three keys data, iv and salt, the shape
      // of the encrypted envelope itself.
      return !(decryptedJSON.length() == 3 && decryptedJSON.has("data") && decryptedJSON.has("iv") && decryptedJSON.has("salt"));
    }

    protected void clearStoredData() throws VaultError {
        try {
            // apply writes asynchronously, so the removals show in memory at once and reach disk
            // later.
            SharedPreferences sharedPrefs = this.activity.getSharedPreferences(this.dataSharedPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor dataEditor = sharedPrefs.edit();
            dataEditor.remove("data");
            dataEditor.apply();

            SharedPreferences persistedSharedPrefs = this.activity.getSharedPreferences(this.persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor persistedValuesEditor = persistedSharedPrefs.edit();
            persistedValuesEditor.remove("vaultType");
            persistedValuesEditor.remove("vaultDeviceSecurityType");
            persistedValuesEditor.remove("vaultStrength");
            persistedValuesEditor.apply();
        } catch (Exception e) {
            throw new VaultError(e.getLocalizedMessage());
        }
    }


    protected void getData() throws VaultError {
        try {
            // Already-unlocked vaults are left untouched. Otherwise data is filled in place, and
            // every failure branch below resets it to null so the vault stays locked.
            if (this.data == null) {
                this.data = new HashMap<>();
                SharedPreferences sharedPrefs = this.activity.getSharedPreferences(this.dataSharedPrefsName, Context.MODE_PRIVATE);
                String dataStr = sharedPrefs.getString("data", null);
                if (dataStr != null) {
                    String passcode = this.customPasscode;
                    // Same passcode selection as storeData, which keeps encryption and decryption
                    // on the same secret.
                    if (this instanceof DeviceSecurityStrongVault) {
                        // strong device security vaults use the master passcode
                        DeviceSecurityStrongVault strongVault = (DeviceSecurityStrongVault)this;
                        passcode = strongVault.masterPasscode;
                    }

                    // The data prefs file name is passed to CryptoData as an identifier alongside
                    // the passcode.
                    String decryptedStr = CryptoData.decrypt(this.dataSharedPrefsName, dataStr, passcode, this.activity.getApplicationContext());
                    JSONObject decryptedJSON = new JSONObject(decryptedStr);

                    // If the result still has the encrypted data structure and the persisted
                    // vault strength differs, the credentials are treated as invalidated.
                    if (!this.isDecryptionSuccessful(decryptedJSON) && (this instanceof DeviceSecurityStrongVault || this instanceof DeviceSecurityWeakVault) && !this.checkIfVaultStrengthConsistent()) {
                      // Clearing wipes the stored vault and sets data to null before the error is
                      // thrown.
                      this.clear();
                      throw new InvalidatedCredentialsError();
                    }

                    Iterator<String> keysIterator = decryptedJSON.keys();

                    while(keysIterator.hasNext()) {
                        String key = keysIterator.next();
                        // Every value is read back as a string, matching the String-to-String map.
                        String value = decryptedJSON.getString(key);
                        this.data.put(key, value);
                    }

                    // Keeps the persisted isEmpty flag in step with what was just decrypted.
                    this.refreshIsEmptyFlag();

                } else {
                    // No stored data yet, so the empty map is written, which creates the vault and
                    // records its type and strength.
                    this.storeData();
                }
                // Successful unlock
                this.setFailedUnlockAttempts(0);
            }
        } catch (AuthFailedError error) {
            // data is non-null here, so lock resets it and fires the lock callback with false.
            this.lock(false);
            if (this instanceof CustomPasscodeVault) {
                // handle unsuccessful decrypt if this is a CustomPasscodeVault
                int invalidUnlockAttempts = this.getFailedUnlockAttempts() + 1;
                // For example, with allowedInvalidUnlockAttempts 3 and a stored count of 2, the
                // attempt makes 3, so the vault is cleared, the counter reset and
                // TooManyFailedAttemptsError thrown. With the default of 0, the first failure
                // clears the vault.
                if (invalidUnlockAttempts >= this.allowedInvalidUnlockAttempts) {
                    this.clear();
                    this.setFailedUnlockAttempts(0);
                    throw new TooManyFailedAttemptsError();
                } else {
                    this.setFailedUnlockAttempts(invalidUnlockAttempts);
                }
            }
            // Non-custom vaults and attempts under the limit rethrow the original AuthFailedError.
            throw error;
        } catch (JSONException e) {
            // Decrypted text that is not JSON is treated as invalidated credentials when the
            // stored strength is missing or differs; otherwise it becomes a plain VaultError.
            this.data = null;
            // JSONException can be thrown when we decrypt vaults of different strength
            boolean isMismatched = !this.checkIfVaultStrengthConsistent();
            if (isMismatched) {
              this.clear();
              throw new InvalidatedCredentialsError();
            } else {
              throw new VaultError(e.getLocalizedMessage());
            }
        } catch (VaultError e) {
            this.data = null;
            throw e;
        } catch (Exception e) {
            this.data = null;
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    protected void storeData() throws VaultError {
        try {
            // The whole map is serialized and encrypted as one string on every save.
            JSONObject jsonData = new JSONObject(this.data);
            String dataStr = jsonData.toString();

            String passcode = this.customPasscode;
            if (this instanceof DeviceSecurityStrongVault) {
                // strong device security vaults use the master passcode
                DeviceSecurityStrongVault strongVault = (DeviceSecurityStrongVault)this;
                passcode = strongVault.masterPasscode;
            }
            String encryptedData = CryptoData.encrypt(this.dataSharedPrefsName, dataStr, passcode, this.activity.getApplicationContext());

            String vaultType = this.getVaultType();
            String vaultStrength = this.getVaultStrength();

            // save data
            SharedPreferences sharedPrefs = this.activity.getSharedPreferences(this.dataSharedPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor dataEditor = sharedPrefs.edit();
            dataEditor.putString("data", encryptedData);
            dataEditor.apply();

            // store persisted values
            SharedPreferences persistedSharedPrefs = this.activity.getSharedPreferences(this.persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor persistedValuesEditor = persistedSharedPrefs.edit();
            // These are the values that the static getPersisted readers and
            // checkIfVaultStrengthConsistent read back.
            persistedValuesEditor.putString("vaultType", vaultType);
            persistedValuesEditor.putString("vaultDeviceSecurityType", this.config.deviceSecurityType);
            persistedValuesEditor.putString("vaultStrength", vaultStrength);
            persistedValuesEditor.apply();

            this.refreshIsEmptyFlag();

        } catch (Exception e) {
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    // Invalid Passcode Helpers

    private int getFailedUnlockAttempts() {
        // Persisted so the count survives restarts; it is 0 when never stored.
        SharedPreferences sharedPrefs = this.activity.getSharedPreferences(this.persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
        return sharedPrefs.getInt("unlockAttempts", 0);
    }

    private void setFailedUnlockAttempts(int num) {
        SharedPreferences sharedPrefs = this.activity.getSharedPreferences(this.persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("unlockAttempts", num);
        editor.apply();
    }

    // IS EMPTY HELPERS

    private void refreshIsEmptyFlag() {
        // Only an unlocked vault knows its size, so this does nothing while locked.
        if (!this.isLocked()) {
            int num = this.data.size();
            boolean isEmpty = num <= 0;
            this.setIsEmptyFlag(isEmpty);
        }
    }

    private void clearIsEmptyFlag() {
        SharedPreferences sharedPrefs = this.activity.getSharedPreferences(this.persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.remove("isEmpty");
        editor.apply();
    }

    private boolean getIsEmptyFlag() {
        SharedPreferences sharedPrefs = this.activity.getSharedPreferences(this.persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
        if (sharedPrefs.contains("isEmpty")) {
            return sharedPrefs.getBoolean("isEmpty", true);
        } else {
            // no flag stored yet: derive it from the stored data and store it
            if (this.activity.getSharedPreferences(this.dataSharedPrefsName, Context.MODE_PRIVATE).contains("data")) {
                // Without a stored flag, any encrypted data counts as non-empty because it cannot
                // be inspected while locked; the derived value is then persisted.
                this.setIsEmptyFlag(false);
                return false;
            } else {
                this.setIsEmptyFlag(true);
                return true;
            }
        }
    }

    private void setIsEmptyFlag(boolean isEmpty) {
        SharedPreferences sharedPrefs = this.activity.getSharedPreferences(this.persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("isEmpty", isEmpty);
        editor.apply();
    }


    // Error Handling

    protected void handleError(VaultError error) {
        // Note: MissingBiometricsError and MismatchedDeviceSecurityVault are not sent to onError
        boolean hasCallback = this.onErrorCallback != null;
        // Errors are forwarded only when a callback is registered and the error is neither
        // MissingBiometricsError nor MismatchedDeviceSecurityVault.
        if (!(error instanceof MissingBiometricsError) && !(error instanceof MismatchedDeviceSecurityVault) && hasCallback) {
            ErrorCallbackArgs args = new ErrorCallbackArgs();
            // The callback receives the error as JSON together with the vault key from config.
            args.error = VaultErrors.toJSON(error);
            args.vaultKey = this.config.key;
            this.onErrorCallback.apply(args);
        }
    }
}
