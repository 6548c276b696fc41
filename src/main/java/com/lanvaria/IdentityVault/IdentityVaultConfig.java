/*
 * Reads a vault's settings from JSON and writes them back out. The key, type and
 * deviceSecurityType fields are required, and getString throws JSONException when any of them is
 * missing. The other fields fall back to defaults.
 */
package com.lanvaria.IdentityVault;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityVaultConfig {
    public String key;
    public String type;
    /**
     * Null means no lock-after-background timeout was given.
     */
    public Integer lockAfterBackgrounded;
    public Integer customPasscodeInvalidUnlockAttempts;
    public Boolean shouldClearVaultAfterTooManyFailedAttempts;
    public Boolean unlockVaultOnLoad;
    public String androidBiometricsNegativeButtonText;
    public String androidBiometricsPreferStrongVaultOrSystemPasscode;
    public String androidBiometricsPromptDescription;
    public String androidBiometricsPromptSubtitle;
    public String androidBiometricsPromptTitle;
    public String deviceSecurityType;

    public IdentityVaultConfig(JSONObject json) throws JSONException {
        this.key = json.getString("key");
        this.type = json.getString("type");
        this.deviceSecurityType = json.getString("deviceSecurityType");
        // A missing, non-numeric or negative value becomes null; for example 0 stays 0 and -5
        // becomes null.
        int timeout = json.optInt("lockAfterBackgrounded", -1);
        if (timeout >= 0) {
            this.lockAfterBackgrounded = timeout;
        } else {
            this.lockAfterBackgrounded = null;
        }
        // Defaults to 5 attempts when absent or not numeric.
        this.customPasscodeInvalidUnlockAttempts = json.optInt("customPasscodeInvalidUnlockAttempts", 5);
        this.shouldClearVaultAfterTooManyFailedAttempts = json.optBoolean("shouldClearVaultAfterTooManyFailedAttempts", false);
        this.unlockVaultOnLoad = json.optBoolean("unlockVaultOnLoad", false);
        this.androidBiometricsNegativeButtonText = json.optString("androidBiometricsNegativeButtonText", "Cancel");
        this.androidBiometricsPreferStrongVaultOrSystemPasscode = json.optString("androidBiometricsPreferStrongVaultOrSystemPasscode", "StrongVault");
        // optString without a default gives "" when absent, so description and subtitle are never
        // null.
        this.androidBiometricsPromptDescription = json.optString("androidBiometricsPromptDescription");
        this.androidBiometricsPromptSubtitle = json.optString("androidBiometricsPromptSubtitle");
        this.androidBiometricsPromptTitle = json.optString("androidBiometricsPromptTitle", "Please Authenticate");
    }

    /**
     * putOpt skips null values, so a null lockAfterBackgrounded is left out. Parsing that output
     * again gives back null, which keeps the round trip stable.
     */
    public JSONObject toJSONObject() throws VaultError {
        try {
            JSONObject configJSON = new JSONObject();
            configJSON.put("key", this.key);
            configJSON.put("type", this.type);
            configJSON.put("deviceSecurityType", this.deviceSecurityType);
            configJSON.putOpt("lockAfterBackgrounded", this.lockAfterBackgrounded);
            configJSON.putOpt("customPasscodeInvalidUnlockAttempts", this.customPasscodeInvalidUnlockAttempts);
            configJSON.putOpt("shouldClearVaultAfterTooManyFailedAttempts", this.shouldClearVaultAfterTooManyFailedAttempts);
            configJSON.putOpt("unlockVaultOnLoad", this.unlockVaultOnLoad);
            configJSON.putOpt("androidBiometricsNegativeButtonText", this.androidBiometricsNegativeButtonText);
            configJSON.putOpt("androidBiometricsPreferStrongVaultOrSystemPasscode", this.androidBiometricsPreferStrongVaultOrSystemPasscode);
            configJSON.putOpt("androidBiometricsPromptDescription", this.androidBiometricsPromptDescription);
            configJSON.putOpt("androidBiometricsPromptSubtitle", this.androidBiometricsPromptSubtitle);
            configJSON.putOpt("androidBiometricsPromptTitle", this.androidBiometricsPromptTitle);
            return configJSON;
        } catch (JSONException e) {
            throw new VaultError(e.getLocalizedMessage());
        }
    }
}
