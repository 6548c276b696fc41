/*
 * Turns a vault error into a {code, message} JSON object; BiometricPromptActivity returns it under
 * "errorJson".
 */
package com.lanvaria.IdentityVault;

import java.util.HashMap;

import org.json.JSONObject;

public class VaultErrors {
    public static JSONObject toJSON(VaultError error) {
        HashMap<String, Object> json = new HashMap<>();
        json.put("code", error.getErrorCode());
        json.put("message", error.getMessage());
        return new JSONObject(json);
    }
}
