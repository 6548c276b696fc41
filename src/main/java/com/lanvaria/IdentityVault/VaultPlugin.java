/*
 * Bridges JavaScript calls from a Cordova web view to a shared VaultManager, which does all vault
 * work. Each action name is dispatched to a handler that reads a vault config from argument 0 and
 * any further positional arguments, calls the manager, and answers through the Cordova callback.
 * Event handlers for lock, unlock, config changes and errors register functions with the manager
 * and keep their callbacks open so they can fire many times. The biometric prompt runs in a
 * separate activity, and its outcome returns through onActivityResult to the one callback stored
 * when the prompt was requested.
 */
package com.lanvaria.IdentityVault;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.arch.core.util.Function;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VaultPlugin extends CordovaPlugin {

    /**
     * Tags the biometric activity launch so onActivityResult can tell that result apart from other
     * activity results this plugin receives.
     */
    private static final int REQUEST_CODE_BIOMETRIC = 65500;

    /**
     * Every handler delegates to this single manager, so vault state built by setup is what later
     * calls such as lock, unlock and getValue operate on.
     */
    private final VaultManager vaultManager = new VaultManager();
    /**
     * Holds only one pending biometric request; a second request before the first returns replaces
     * it, and the result is then sent to the newer callback.
     */
    private CallbackContext biometricCallbackContext;

    /**
     * Maps a vault key to the JavaScript callback that receives that vault's errors; registering
     * onError again for the same key replaces the earlier callback.
     */
    private final HashMap<String, CallbackContext> errorCallbacks = new HashMap<>();

    // Called on app start.
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    // Called when app is backgrounded.
    @Override
    public void onStop() {
        super.onStop();
        // Lets the manager react to the app going to the background; no JavaScript callback is
        // involved.
        this.vaultManager.vaultManagerAppEnteredBackground();
    }

    /**
     * Returns true for every action, including unknown ones, so Cordova does not raise its own
     * invalid-action error; an unknown action is instead reported through the callback as a
     * VaultError.
     */
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        switch (action) {
            case "appResumed":
                this.appResumed(args, callbackContext);
                break;
            case "clear":
                this.clear(args, callbackContext);
                break;
            case "doesVaultExist":
                this.doesVaultExist(args, callbackContext);
                break;
            case "exportVault":
                this.exportVault(args, callbackContext);
                break;
            case "getKeys":
                this.getKeys(args, callbackContext);
                break;
            case "getValue":
                this.getValue(args, callbackContext);
                break;
            case "getVaultConfig":
                this.getVaultConfig(args, callbackContext);
                break;
            case "importVault":
                this.importVault(args, callbackContext);
                break;
            case "lock":
                this.lock(args, callbackContext);
                break;
            case "onError":
                this.onError(args, callbackContext);
                break;
            case "onConfigChanged":
                this.onConfigChanged(args, callbackContext);
                break;
            case "onLock":
                this.onLock(args, callbackContext);
                break;
            case "onUnlock":
                this.onUnlock(args, callbackContext);
                break;
            case "isEmpty":
                this.isEmpty(args, callbackContext);
                break;
            case "isLocked":
                this.isLocked(args, callbackContext);
                break;
            case "removeValue":
                this.removeValue(args, callbackContext);
                break;
            case "requestBiometricPrompt":
                this.requestBiometricPrompt(args, callbackContext);
                break;
            case "setValue":
                this.setValue(args, callbackContext);
                break;
            case "setCustomPasscode":
                this.setCustomPasscode(args, callbackContext);
                break;
            case "setup":
                this.setup(args, callbackContext);
                break;
            case "unlock":
                this.unlock(args, callbackContext);
                break;
            case "updateConfig":
                this.updateConfig(args, callbackContext);
                break;
            default:
                sendErrorResult(callbackContext, new VaultError("Method not found: " + action));
        }

        return true;
    }

    /**
     * Sends nothing on success, so the callback only ever hears back if reading the config fails.
     */
    void appResumed(JSONArray args, final CallbackContext callbackContext) {
        try {
            final IdentityVaultConfig config = getConfig(args);
            vaultManager.vaultManagerAppResumed(config);
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    void clear(JSONArray args, final CallbackContext callbackContext) {
        try {
            final IdentityVaultConfig config = getConfig(args);
            vaultManager.clear(config);
            sendEmptyResult(callbackContext);
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    @Deprecated
    void doesVaultExist(JSONArray args, final CallbackContext callbackContext) {
        try {
            final IdentityVaultConfig config = getConfig(args);
            boolean keyExists = vaultManager.doesVaultExist(config);
            // Booleans cross the bridge as the strings "true" or "false", not as JSON booleans.
            sendResult(callbackContext, keyExists ? "true" : "false");
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    void exportVault(JSONArray args, final CallbackContext callbackContext) {
        try {
            final IdentityVaultConfig config = getConfig(args);
            String exportedVault = vaultManager.exportVault(config);
            sendResult(callbackContext, exportedVault);
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    void importVault(JSONArray args, final CallbackContext callbackContext) {
        try {
            final IdentityVaultConfig config = getConfig(args);
            // The exported vault arrives as a string in argument 1; a missing or JSON-null
            // argument fails before the manager is called.
            final String json = getPositionalArg(args, 1, "json");

            vaultManager.importVault(config, json);
            sendEmptyResult(callbackContext);
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    void isEmpty(JSONArray args, final CallbackContext callbackContext) {
        try {
            final IdentityVaultConfig config = getConfig(args);
            boolean isEmpty = vaultManager.isEmpty(config);
            sendResult(callbackContext, isEmpty ? "true" : "false");
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    void isLocked(JSONArray args, final CallbackContext callbackContext) {
        try {
            final IdentityVaultConfig config = getConfig(args);
            boolean isLocked = vaultManager.isLocked(config);
            sendResult(callbackContext, isLocked ? "true" : "false");
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    void getKeys(JSONArray args, final CallbackContext callbackContext) {
        try {
            final IdentityVaultConfig config = getConfig(args);

            String keys = vaultManager.getKeys(config);
            sendResult(callbackContext, keys);
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    void getValue(JSONArray args, final CallbackContext callbackContext) {
        try {
            final IdentityVaultConfig config = getConfig(args);
            final String key = getPositionalArg(args, 1, "key");
            String value = vaultManager.getValue(config, key);
            sendResult(callbackContext, value);
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    void getVaultConfig(JSONArray args, final CallbackContext callbackContext) {
        try {
            final IdentityVaultConfig config = getConfig(args);
            IdentityVaultConfig vaultConfig = vaultManager.getVaultConfig(config);
            // The manager's stored config is serialized to a JSON string so JavaScript can parse
            // it.
            String vaultConfigString = vaultConfig.toJSONObject().toString();
            sendResult(callbackContext, vaultConfigString);
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    void lock(JSONArray args, final CallbackContext callbackContext) {
        try {
            final IdentityVaultConfig config = getConfig(args);
            vaultManager.lock(config);
            sendEmptyResult(callbackContext);
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    void requestBiometricPrompt(JSONArray args, final CallbackContext callbackContext) {
        // Stored before the activity starts so onActivityResult, which runs later on a separate
        // callback, knows where to send the outcome.
        this.biometricCallbackContext = callbackContext;

        try {
            final IdentityVaultConfig config = getConfig(args);
            // The activity is started on the UI thread, and passing this plugin to
            // startActivityForResult routes the result back to this plugin's onActivityResult;
            // only the vault key travels in the intent.
            cordova.getActivity().runOnUiThread(() -> {
                final Intent intent = new Intent(cordova.getActivity().getApplicationContext(), BiometricPromptActivity.class);
                intent.putExtra("key", config.key);

                this.cordova.startActivityForResult(this, intent, REQUEST_CODE_BIOMETRIC);
            });
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    void removeValue(JSONArray args, final CallbackContext callbackContext) {
        try {
            final IdentityVaultConfig config = getConfig(args);
            final String key = getPositionalArg(args, 1, "key");
            vaultManager.removeValue(config, key);
            sendEmptyResult(callbackContext);
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    void setCustomPasscode(JSONArray args, final CallbackContext callbackContext) {
        try {
            final IdentityVaultConfig config = getConfig(args);
            // Argument 1 carries the passcode; the manager receives it with the config to protect
            // that vault.
            final String passcode = getPositionalArg(args, 1, "passcode");
            vaultManager.setCustomPasscode(config, passcode);
            sendEmptyResult(callbackContext);
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    void setValue(JSONArray args, final CallbackContext callbackContext) {
        try {
            final IdentityVaultConfig config = getConfig(args);
            final String key = getPositionalArg(args, 1, "key");
            // The value comes from argument 2; if either argument is not a string, the cast inside
            // getPositionalArg's caller throws ClassCastException, which the second catch turns
            // into an invalid-arguments error.
            final String value = getPositionalArg(args, 2, "value");

            vaultManager.setValue(config, key, value);
            sendEmptyResult(callbackContext);
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        } catch (ClassCastException cce) {
            sendErrorResult(callbackContext, new InvalidArgumentsError("key must be a string"));
        }
    }

    void unlock(JSONArray args, final CallbackContext callbackContext) {
        try {
            final IdentityVaultConfig config = getConfig(args);
            this.vaultManager.unlock(config);
            sendEmptyResult(callbackContext);
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    void updateConfig(JSONArray args, final CallbackContext callbackContext) {
        try {
            final IdentityVaultConfig config = getConfig(args);
            this.vaultManager.updateConfig(config);
            sendEmptyResult(callbackContext);
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    /**
     * Unlike the other event handlers, no config is read from the arguments; the function is
     * registered with the manager as given.
     */
    void onConfigChanged(JSONArray args, final CallbackContext callbackContext) {
        // keepCallback is true so every config change reaches JS, not just the first.
        Function<IdentityVaultConfig, Void> onConfigChangedCallback = config -> {
            try {
                sendResult(callbackContext, config.toJSONObject().toString(), true);
            } catch (VaultError vaultError) {
                sendErrorResult(callbackContext, vaultError);
            }
            return null;
        };

        this.vaultManager.onConfigChanged(onConfigChangedCallback);
    }

    void onLock(JSONArray args, final CallbackContext callbackContext) {
        // Each lock event sends a JSON object with a boolean timeout flag, for example
        // {"timeout":true}, and keeps the callback open for later events.
        Function<Boolean, Void> onLockCallback = timeout -> {
            try {
                JSONObject obj = new JSONObject();
                obj.put("timeout", timeout);
                sendResult(callbackContext, obj.toString(), true);
            } catch (JSONException e) {
                sendErrorResult(callbackContext, new VaultError(e.toString()));
            }
            return null;
        };

        try {
            final IdentityVaultConfig config = getConfig(args);
            this.vaultManager.onLock(config, onLockCallback);
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    void onUnlock(JSONArray args, final CallbackContext callbackContext) {
        // Each unlock event sends an empty OK result with the callback kept open, so JavaScript is
        // notified on every unlock.
        Function<Void, Void> onUnlockCallback = value -> {
            sendEmptyResult(callbackContext, true);
            return null;
        };

        try {
            final IdentityVaultConfig config = getConfig(args);
            this.vaultManager.onUnlock(config, onUnlockCallback);
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    void onError(JSONArray args, final CallbackContext callbackContext) {
        // Errors are routed by the vault key carried in the result rather than by this callback,
        // so each vault's errors reach the callback registered for that key; if no callback is
        // registered for the key, the error is dropped.
        Function<ErrorCallbackArgs, Void> onErrorCallback = result -> {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, result.error);
            pluginResult.setKeepCallback(true);

            CallbackContext cb = errorCallbacks.get(result.vaultKey);
            if (cb != null) {
                cb.sendPluginResult(pluginResult);
            }
            return null;
        };

        try {
            final IdentityVaultConfig config = getConfig(args);
            // The callback is stored before the manager registers the function, so an error raised
            // for this vault can already find its callback.
            errorCallbacks.put(config.key, callbackContext);
            this.vaultManager.onError(config, onErrorCallback);
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d("IV", "in onActivityResult");
        Log.d("IV", "requestCode: " + requestCode);
        Log.d("IV", "REQUEST_CODE_BIOMETRIC: " + REQUEST_CODE_BIOMETRIC);
        Log.d("IV", "resultCode: " + resultCode);
        Log.d("IV", "Activity.RESULT_OK: " + Activity.RESULT_OK);
        Log.d("IV", "Intent data is null: " + (intent == null));

        if (requestCode == REQUEST_CODE_BIOMETRIC) {
            if (resultCode == Activity.RESULT_OK) {
                this.sendEmptyResult(biometricCallbackContext);
            } else {
                String json = "";
                try {
                    json = intent.getStringExtra("errorJson");
                    JSONObject error = new JSONObject(json);
                    this.sendErrorResult(biometricCallbackContext, error);
                } catch (NullPointerException nullPointerException) {
                    nullPointerException.printStackTrace();
                    this.sendErrorResult(biometricCallbackContext, new VaultError());
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    System.out.println(json);
                    this.sendErrorResult(biometricCallbackContext, new VaultError());
                }
            }

            // Cleared after answering so a later result cannot be sent to a callback that has
            // already been used.
            biometricCallbackContext = null;
        }
    }

    private void setup(JSONArray args, final CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = getConfig(args);
            // The current activity is passed along with the config, and the manager uses it to set
            // up the vault.
            vaultManager.setup(config, this.cordova.getActivity());
            sendEmptyResult(callbackContext);
        } catch (VaultError vaultError) {
            sendErrorResult(callbackContext, vaultError);
        }
    }

    /**
     * Argument 0 must be a JSON object that IdentityVaultConfig can read; any JSONException
     * becomes an InvalidArgumentsError.
     */
    private IdentityVaultConfig getConfig(JSONArray args) throws InvalidArgumentsError {
        try {
            final JSONObject identityVaultConfigJSONObject = args.getJSONObject(0);
            return new IdentityVaultConfig(identityVaultConfigJSONObject);
        } catch (JSONException e) {
            String exceptionMessage = e.getLocalizedMessage();
            // A missing-property message is rewritten for the caller, for example "No value for
            // key" becomes "Config object is missing the required 'key' property." followed by a
            // docs pointer; other JSON errors, such as a wrong type, keep their own message.
            if (exceptionMessage.contains("No value for ")) {
                String invalidProperty = exceptionMessage.replace("No value for ", "");
                String message = String.format("Config object is missing the required '%s' property. [Docs: https://ionic.io/docs/identity-vault/interfaces/identityvaultconfig]", invalidProperty);
                throw new InvalidArgumentsError(message);
            }
            throw new InvalidArgumentsError(e.getLocalizedMessage());
        }
    }

    /**
     * Most errors are serialized by VaultErrors and sent with keepCallback false, which closes the
     * JavaScript callback.
     */
    private void sendErrorResult(CallbackContext callbackContext, VaultError e) {
        if (!(e instanceof MismatchedDeviceSecurityVault)) {
            JSONObject json = VaultErrors.toJSON(e);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, json);
            pluginResult.setKeepCallback(false);
            callbackContext.sendPluginResult(pluginResult);
            return;
        }

        // A MismatchedDeviceSecurityVault error is never sent as is: the vault is migrated, its
        // own error handler is told the credentials were invalidated, and that error is thrown so
        // the catch below sends it through the normal path.
        try {
            // Migrate the mismatched Device Security Vault.
            vaultManager.migrateDeviceSecurityVault(((MismatchedDeviceSecurityVault) e).config);
            // Notify the onError callbacks of the vault just migrated.
            VaultManager.getVault(((MismatchedDeviceSecurityVault) e).config.key).handleError(new InvalidatedCredentialsError());
            throw new InvalidatedCredentialsError();
        } catch (VaultError credsInvalidatedError) {
            // This recursive call ends after one step when it receives
            // InvalidatedCredentialsError; if migration throws a different VaultError, that error
            // is sent instead.
            sendErrorResult(callbackContext, credsInvalidatedError);
        }
    }

    /**
     * Sends a ready-made error object, such as the one from the biometric activity, unchanged and
     * without passing it through VaultErrors.
     */
    private void sendErrorResult(CallbackContext callbackContext, JSONObject json) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, json);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void sendEmptyResult(CallbackContext callbackContext) {
        sendEmptyResult(callbackContext, false);
    }

    private void sendEmptyResult(CallbackContext callbackContext, Boolean keepCallback) {
        // The cast selects PluginResult's String constructor, so the result is OK with a null
        // message.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, (String) null);
        pluginResult.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void sendResult(CallbackContext callbackContext, String value) {
        sendResult(callbackContext, value, false);
    }

    private void sendResult(CallbackContext callbackContext, String value, Boolean keepCallback) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, value);
        pluginResult.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * isNull is true both when the index is past the end of the array and when the value is JSON
     * null, so both cases fail with a message such as "key missing".
     */
    private <T> T getPositionalArg(JSONArray args, int index, String name) throws InvalidArgumentsError {
        if (args.isNull(index)) throw new InvalidArgumentsError(name + " missing");
        // The cast is unchecked, so a value of the wrong type is not caught here; it fails with
        // ClassCastException where the caller assigns it, as in setValue.
        return (T) args.opt(index);
    }
}
