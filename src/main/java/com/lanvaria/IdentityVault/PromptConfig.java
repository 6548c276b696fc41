/*
 * Reads the four prompt texts from a JSON object. optString returns the given default for a
 * missing key: "Please Authenticate" for the title, "Cancel" for the negative button, and the
 * empty string for the subtitle and description.
 */
package com.lanvaria.IdentityVault;

import org.json.JSONObject;

/**
 * Texts of the app's own biometric prompt, with the defaults IdentityVaultConfig gives the same
 * names.
 */
public class PromptConfig {
    public String androidBiometricsPromptTitle;
    public String androidBiometricsPromptSubtitle;
    public String androidBiometricsPromptDescription;
    public String androidBiometricsNegativeButtonText;

    public PromptConfig(JSONObject json) {
        this.androidBiometricsPromptTitle = json.optString("androidBiometricsPromptTitle", "Please Authenticate");
        this.androidBiometricsPromptSubtitle = json.optString("androidBiometricsPromptSubtitle");
        this.androidBiometricsPromptDescription = json.optString("androidBiometricsPromptDescription");
        this.androidBiometricsNegativeButtonText = json.optString("androidBiometricsNegativeButtonText", "Cancel");
    }
}
