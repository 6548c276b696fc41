/*
 * Tests vaults that unlock through the device's biometric prompt, driving VaultPlugin actions and
 * answering the prompt activity that VaultTestBase starts. filledVault leaves each vault locked
 * with "a" set to "1". prompt then requests the prompt, answers it with success or an error, and
 * returns the single result the plug-in sends back. The weak-biometrics tests first switch the
 * shadowed BiometricManager to BIOMETRIC_WEAK and ask for WeakBiometrics, which gives a
 * DeviceSecurityWeakVault instead of a DeviceSecurityStrongVault. VaultManager keeps vaults by
 * key, so reusing a key in a later setup acts on the same stored vault.
 */
package com.lanvaria.IdentityVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class BiometricVaultTest extends VaultTestBase {

    /**
     * Runs setup, then setValue, then lock, so the test starts from stored data that only the
     * prompt can open again; it returns the same config object for chaining.
     */
    private JSONObject filledVault(JSONObject config) throws Exception {
        ok("setup", config);
        ok("setValue", config, "a", "1");
        ok("lock", config);
        return config;
    }

    /** The prompt's answer as the plug-in sends it to JavaScript. */
    private PluginResult prompt(JSONObject config, Integer errorCode) {
        // The list is taken before the prompt runs and keeps filling afterwards, because the
        // answer to requestBiometricPrompt only arrives once the prompt activity's result is
        // delivered.
        List<PluginResult> results = call("requestBiometricPrompt", config);
        Activity prompt = startRequestedActivity();
        if (errorCode == null) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else if (!prompt.isFinishing()) {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(errorCode, "error");
        }
        // The plug-in sends its single answer only after this hands the activity's result code and
        // intent back through Cordova.
        deliverResult(prompt);
        assertEquals(1, results.size());
        return results.get(0);
    }

    private void setWeakBiometrics() {
        // Shadow.extract reaches the Robolectric shadow of the activity's BiometricManager, so the
        // authenticator type stays changed for the rest of the test.
        ShadowBiometricManager biometrics = Shadow.extract(this.activity.getSystemService(BiometricManager.class));
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK);
    }

    private JSONObject weakConfig(String key) throws Exception {
        // Device security "Both" combined with the WeakBiometrics preference is what yields
        // DeviceSecurityWeakVault once the device reports only weak biometrics.
        return config(key, "DeviceSecurity", "Both").put("androidBiometricsPreferStrongVaultOrSystemPasscode", "WeakBiometrics");
    }

    @Test
    public void aStrongVaultOpensAfterThePrompt() throws Exception {
        JSONObject config = filledVault(config("strong", "DeviceSecurity", "Biometrics"));
        assertTrue(VaultManager.getVault("strong") instanceof DeviceSecurityStrongVault);
        // Before any prompt, unlocking the locked strong vault fails with code 3.
        assertEquals(3, errorCode("unlock", config));

        assertEquals(PluginResult.Status.OK.ordinal(), prompt(config, null).getStatus());
        ok("unlock", config);
        assertEquals("1", ok("getValue", config, "a"));
    }

    @Test
    public void aCancelledPromptLeavesTheVaultLocked() throws Exception {
        JSONObject config = filledVault(config("cancelled", "DeviceSecurity", "Biometrics"));
        // A cancelled prompt answers with code 4 inside the JSON message, and the vault stays
        // locked: unlock still fails with 3.
        PluginResult result = prompt(config, BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
        assertEquals(4, new JSONObject(result.getMessage()).getInt("code"));
        assertEquals(3, errorCode("unlock", config));
        assertEquals("true", ok("isLocked", config));
    }

    @Test
    public void aSecureStorageVaultHasNoPrompt() throws Exception {
        JSONObject config = config("no-prompt", "SecureStorage", "None");
        ok("setup", config);
        // With device security "None" there is nothing to prompt for, and the request answers with
        // code 4, the same code a cancelled prompt gives.
        assertEquals(4, new JSONObject(prompt(config, 0).getMessage()).getInt("code"));
    }

    @Test
    public void aWeakVaultOpensAfterThePrompt() throws Exception {
        setWeakBiometrics();
        JSONObject config = filledVault(weakConfig("weak"));
        assertTrue(VaultManager.getVault("weak") instanceof DeviceSecurityWeakVault);
        // The weak vault refuses even getValue with code 3 before the prompt, yet after a
        // successful prompt getValue works without an explicit unlock.
        assertEquals(3, errorCode("getValue", config, "a"));

        assertEquals(PluginResult.Status.OK.ordinal(), prompt(config, null).getStatus());
        assertEquals("1", ok("getValue", config, "a"));
        ok("lock", config);
        // Once locked again, the weak vault needs a new prompt: unlock fails with 3.
        assertEquals(3, errorCode("unlock", config));
    }

    @Test
    public void aWeakVaultCannotReadAStrongVaultsData() throws Exception {
        // Data written by a strong vault under the key "downgraded" cannot be read by a weak vault
        // set up with the same key: even after a successful prompt, unlock fails with 2 and
        // doesVaultExist reports "false".
        filledVault(config("downgraded", "DeviceSecurity", "Biometrics"));
        setWeakBiometrics();
        JSONObject config = weakConfig("downgraded");
        ok("setup", config);
        prompt(config, null);
        assertEquals(2, errorCode("unlock", config));
        assertEquals("false", ok("doesVaultExist", config));
    }

    @Test
    public void aChangedDeviceSecurityTypeMigratesTheVault() throws Exception {
        filledVault(config("migrated", "DeviceSecurity", "Biometrics"));
        JSONObject config = config("migrated", "DeviceSecurity", "Both");
        ok("setup", config);
        // The onError listener is registered after the second setup, and the next unlock's error
        // code 2 is also delivered to it as its first result.
        List<PluginResult> errors = call("onError", config);

        assertEquals(2, errorCode("unlock", config));
        assertEquals(2, new JSONObject(errors.get(0).getMessage()).getInt("code"));
        // The old values are not carried across the change of deviceSecurityType: the vault
        // reports empty.
        assertEquals("true", ok("isEmpty", config));
    }
}
