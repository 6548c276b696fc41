/*
 * A static map holds the registered vault for each config key; every VaultManager instance shares
 * it, and so does BiometricPromptActivity through getRegisteredVault. setup must run for a key
 * before anything else, because every other call looks the vault up by config.key and throws a
 * VaultError when none is registered. Most actions run inside withVault, which hands any
 * VaultError raised by the action to the vault's handleError before rethrowing it. updateConfig
 * and migrateDeviceSecurityVault can swap the vault under a key through replaceVault, which copies
 * over the listeners.
 */
package com.lanvaria.IdentityVault;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.arch.core.util.Function;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one vault for each config key and runs every VaultPlugin action on it. Errors from a vault
 * reach its onError listener as well as the caller.
 */
public class VaultManager {
    /**
     * Static, so one map serves every manager; a second setup with the same key replaces the
     * earlier vault.
     */
    private static final HashMap<String, VaultBase> vaults = new HashMap<>();

    /**
     * One listener per manager; a later onConfigChanged call replaces it.
     */
    private Function<IdentityVaultConfig, Void> onConfigChangedCallback;

    /**
     * Lets withVault run any vault call that may throw VaultError and return its result; actions
     * with no result return null.
     */
    private interface VaultAction<T> {
        T run(VaultBase vault) throws VaultError;
    }

    /**
     * Unlike getRegisteredVault, this returns null for an unknown key.
     */
    public static VaultBase getVault(String key) {
        return vaults.get(key);
    }

    /**
     * The names are made from the app's package and the vault key only, so each vault finds its
     * preferences and keys again on every start.
     */
    public static HashMap<String, Object> getVaultSharedPrefNameAndBiometricsCypherKey(IdentityVaultConfig config, AppCompatActivity activity) {
        // Example: package "com.example.app" with key "auth" gives
        // "com.example.app.IdentityVault.auth.data", ".persisted" and ".biometric" names; changing
        // the prefix would leave earlier data under names no vault looks up.
        String prefix = activity.getPackageName() + ".IdentityVault." + config.key;
        HashMap<String, Object> names = new HashMap<>();
        names.put("dataSharedPrefsName", prefix + ".data");
        names.put("persistedValuesSharedPrefsName", prefix + ".persisted");
        names.put("biometricCypherKey", prefix + ".biometric");
        return names;
    }

    static VaultBase getRegisteredVault(String key) throws VaultError {
        VaultBase vault = vaults.get(key);
        if (vault == null) {
            throw new VaultError("No vault has been set up for key: " + key);
        }
        return vault;
    }

    /**
     * Whether the device can authenticate the user for the config's deviceSecurityType.
     */
    static boolean canDeviceAuthenticate(IdentityVaultConfig config, Activity activity) {
        // Example: "Both" is true when either a passcode is set or biometrics are enabled; any
        // other type, such as "Biometrics", checks biometrics only.
        Device device = Device.getInstance();
        switch (config.deviceSecurityType) {
            case "SystemPasscode":
                return device.isDevicePasscodeSet(activity);
            case "Both":
                return device.isDevicePasscodeSet(activity) || device.isBiometricsEnabled(activity);
            default:
                return device.isBiometricsEnabled(activity);
        }
    }

    /**
     * A DeviceSecurity vault is strong unless only weak biometrics would guard it and the config
     * does not prefer the strong vault.
     */
    private static VaultBase createVault(IdentityVaultConfig config, AppCompatActivity activity) throws VaultError {
        switch (config.type) {
            case "SecureStorage":
                return new SecureStorageVault(config, activity);
            case "CustomPasscode":
                return new CustomPasscodeVault(config, activity);
            case "DeviceSecurity":
                // Example: "Both" on a device whose level is "weak", with a preference other than
                // "StrongVault", gives the weak vault; the same config on a "strong" device gives
                // the strong vault.
                boolean strong = config.deviceSecurityType.equals("SystemPasscode")
                        || Device.getInstance().getBiometricStrengthLevel(activity).equals("strong")
                        || config.androidBiometricsPreferStrongVaultOrSystemPasscode.equals("StrongVault");
                if (strong) {
                    return new DeviceSecurityStrongVault(config, activity);
                }
                return new DeviceSecurityWeakVault(config, activity);
            default:
                // Unknown types are rejected before anything is registered.
                throw new InvalidArgumentsError("Unknown vault type: " + config.type);
        }
    }

    /**
     * Registers a new vault for the config under the old vault's key, with the old vault's
     * listeners.
     */
    private static VaultBase replaceVault(VaultBase vault, IdentityVaultConfig config) throws VaultError {
        // The replacement uses the old vault's activity; this method does not touch the old
        // vault's data.
        VaultBase newVault = createVault(config, vault.activity);
        newVault.onLock(vault.onLockCallback);
        newVault.onUnlock(vault.onUnlockCallback);
        newVault.onError(vault.onErrorCallback);
        // Both callers looked the old vault up under this same key, so this put replaces it.
        vaults.put(config.key, newVault);
        return newVault;
    }

    private <T> T withVault(IdentityVaultConfig config, VaultAction<T> action) throws VaultError {
        // A missing vault throws here, outside the try, so no listener hears of it.
        VaultBase vault = getRegisteredVault(config.key);
        try {
            return action.run(vault);
        } catch (VaultError e) {
            // handleError runs before the rethrow, so the onError listener sees the error as well
            // as the caller.
            vault.handleError(e);
            throw e;
        }
    }

    public void setup(IdentityVaultConfig config, AppCompatActivity activity) throws VaultError {
        VaultBase vault = createVault(config, activity);
        // Reads the device security type persisted in this vault's preferences before the vault is
        // registered.
        String persistedDeviceSecurityType = VaultBase.getPersistedVaultDeviceSecurityType(vault.persistedValuesSharedPrefsName, activity);
        // A strong vault that was persisted under a different deviceSecurityType is marked
        // invalidated before it is registered and appLaunched runs.
        if (vault instanceof DeviceSecurityStrongVault && persistedDeviceSecurityType != null && !persistedDeviceSecurityType.equals(config.deviceSecurityType)) {
            ((DeviceSecurityStrongVault) vault).setIsInvalidated(true);
        }
        // Registered before appLaunched because withVault looks the vault up by key; if
        // appLaunched fails, the new vault stays registered.
        vaults.put(config.key, vault);
        this.withVault(config, v -> {
            v.appLaunched();
            return null;
        });
    }

    public void clear(IdentityVaultConfig config) throws VaultError {
        this.withVault(config, vault -> {
            vault.clear();
            return null;
        });
    }

    public boolean doesVaultExist(IdentityVaultConfig config) throws VaultError {
        return this.withVault(config, VaultBase::doesVaultExist);
    }

    public String exportVault(IdentityVaultConfig config) throws VaultError {
        // The exported map becomes a JSON object string of key to value.
        return this.withVault(config, vault -> new JSONObject(vault.exportVault()).toString());
    }

    /**
     * The JSON object's values replace all of the vault's values.
     */
    public void importVault(IdentityVaultConfig config, String json) throws VaultError {
        // A parse failure becomes InvalidArgumentsError before importVault runs, so bad JSON
        // leaves the vault's values unchanged.
        this.withVault(config, vault -> {
            HashMap<String, String> vaultData = new HashMap<>();
            try {
                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> keysIterator = jsonObject.keys();
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    vaultData.put(key, jsonObject.getString(key));
                }
            } catch (JSONException e) {
                throw new InvalidArgumentsError(e.getLocalizedMessage());
            }
            vault.importVault(vaultData);
            return null;
        });
    }

    public boolean isEmpty(IdentityVaultConfig config) throws VaultError {
        return this.withVault(config, VaultBase::isEmpty);
    }

    public boolean isLocked(IdentityVaultConfig config) throws VaultError {
        return this.withVault(config, VaultBase::isLocked);
    }

    public String getKeys(IdentityVaultConfig config) throws VaultError {
        return this.withVault(config, vault -> {
            String[] keys = vault.getKeys();
            // A null key array is sent as the empty JSON array "[]".
            return (keys == null ? new JSONArray() : new JSONArray(Arrays.asList(keys))).toString();
        });
    }

    public String getValue(IdentityVaultConfig config, String key) throws VaultError {
        return this.withVault(config, vault -> vault.getValue(key));
    }

    public IdentityVaultConfig getVaultConfig(IdentityVaultConfig config) throws VaultError {
        return this.withVault(config, vault -> vault.config);
    }

    public void lock(IdentityVaultConfig config) throws VaultError {
        this.withVault(config, vault -> {
            // false marks an explicit lock rather than a timeout.
            vault.lock(false);
            return null;
        });
    }

    public void removeValue(IdentityVaultConfig config, String key) throws VaultError {
        this.withVault(config, vault -> {
            // Removal exports and re-imports the whole map; for a missing key the unchanged map is
            // imported again.
            HashMap<String, String> vaultData = vault.exportVault();
            vaultData.remove(key);
            vault.importVault(vaultData);
            return null;
        });
    }

    public void setCustomPasscode(IdentityVaultConfig config, String passcode) throws VaultError {
        this.withVault(config, vault -> {
            vault.setCustomPasscode(passcode);
            return null;
        });
    }

    public void setValue(IdentityVaultConfig config, String key, String value) throws VaultError {
        this.withVault(config, vault -> {
            vault.setValue(key, value);
            return null;
        });
    }

    public void unlock(IdentityVaultConfig config) throws VaultError {
        this.withVault(config, vault -> {
            vault.unlock();
            return null;
        });
    }

    /**
     * The same type keeps the vault and its state; another type gets a new vault with the old
     * listeners.
     */
    public void updateConfig(IdentityVaultConfig config) throws VaultError {
        // Not run through withVault, so errors from here never reach handleError.
        VaultBase vault = getRegisteredVault(config.key);
        // Only the type is compared, so a DeviceSecurity vault keeps its strong or weak class even
        // when the new config would now make the other one.
        if (vault.config.type.equals(config.type)) {
            vault.config = config;
        } else {
            replaceVault(vault, config);
        }
        // The listener gets the new config after the vault has been updated or replaced.
        if (this.onConfigChangedCallback != null) {
            this.onConfigChangedCallback.apply(config);
        }
    }

    public void onConfigChanged(Function<IdentityVaultConfig, Void> callback) {
        this.onConfigChangedCallback = callback;
    }

    public void onLock(IdentityVaultConfig config, Function<Boolean, Void> callback) throws VaultError {
        // Listeners go to the current vault; replaceVault copies them to any replacement.
        getRegisteredVault(config.key).onLock(callback);
    }

    public void onUnlock(IdentityVaultConfig config, Function<Void, Void> callback) throws VaultError {
        getRegisteredVault(config.key).onUnlock(callback);
    }

    public void onError(IdentityVaultConfig config, Function<ErrorCallbackArgs, Void> callback) throws VaultError {
        getRegisteredVault(config.key).onError(callback);
    }

    public void vaultManagerAppEnteredBackground() {
        // Runs for every registered vault, not for one config.
        for (VaultBase vault : vaults.values()) {
            vault.backgroundEntered();
        }
    }

    public void vaultManagerAppResumed(IdentityVaultConfig config) throws VaultError {
        this.withVault(config, vault -> {
            vault.appResumed();
            return null;
        });
    }

    /**
     * Clears the mismatched vault's data and keys, and puts a vault for the current device under
     * its key. While the new vault is pending, a strong vault makes its keys without unlocking.
     */
    public void migrateDeviceSecurityVault(IdentityVaultConfig config) throws VaultError {
        VaultBase vault = getRegisteredVault(config.key);
        // The old vault is cleared first; if clear throws, nothing is replaced.
        vault.clear();

        VaultBase newVault = replaceVault(vault, config);
        // Set only around this unlock; the finally resets it even when unlock throws, so no later
        // call sees a stale pending vault.
        StateStore.pendingVault = newVault;
        try {
            // Not run through withVault, so unlock errors reach the caller without handleError.
            newVault.unlock();
        } finally {
            StateStore.pendingVault = null;
        }
    }
}
