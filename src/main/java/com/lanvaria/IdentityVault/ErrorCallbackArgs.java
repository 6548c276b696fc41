package com.lanvaria.IdentityVault;

import org.json.JSONObject;

/**
 * What VaultBase.handleError hands to the onError listener: the error's JSON and its vault's key.
 */
public class ErrorCallbackArgs {
    public JSONObject error;
    public String vaultKey;
}
