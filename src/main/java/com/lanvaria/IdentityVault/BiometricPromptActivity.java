/*
 * onCreate looks up the registered vault and lets it refuse the prompt through
 * requestBiometricPrompt. It then either finishes at once with an error, or starts authentication;
 * for a strong vault, the master-key cipher is wrapped in a CryptoObject. The callback runs on the
 * main thread. On success it clears the biometrics lock, gives the unlocked cipher to a strong
 * vault or marks a weak vault authenticated, and finishes with RESULT_OK. The vault and cipher
 * fields carry state from onCreate into that callback.
 */
package com.lanvaria.IdentityVault;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * Shows the biometric prompt of the DeviceSecurity vault named by the Intent extra "key" and
 * returns RESULT_OK, or RESULT_CANCELED with "errorJson". A strong vault's prompt carries the
 * cipher that unlocks its master passcode.
 */
public class BiometricPromptActivity extends AppCompatActivity {
    /**
     * Set in onCreate and read by the success callback; if the lookup fails, the activity finishes
     * before any prompt is shown.
     */
    private VaultBase vault;
    /**
     * Set only for a strong vault; once the prompt has authorized this same cipher object, it is
     * passed to setMasterKeyCipher.
     */
    private Cipher cipher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NonVaultBiometricPromptActivity.hideScreenBehindPrompt(this);

        super.onCreate(savedInstanceState);

        try {
            this.vault = VaultManager.getRegisteredVault(this.getIntent().getStringExtra("key"));
            // The vault may refuse here with a VaultError; for example, the weak vault throws
            // SecurityNotAvailableError when the device cannot authenticate for its config. The
            // catch below ends the activity with that error.
            this.vault.requestBiometricPrompt();

            this.setTitle(null);
            BiometricPrompt biometricPrompt = createBiometricPrompt();
            BiometricPrompt.PromptInfo promptInfo = createPromptInfo();

            // The lockout check comes first, so a locked-out device finishes with
            // DeviceBiometricsLockedOutError before any keystore key is loaded.
            if (Device.getInstance().isLockedOutOfBiometrics()) {
                finishWithError(DeviceErrors.toJSON(new DeviceBiometricsLockedOutError()));
            } else if (this.vault instanceof DeviceSecurityStrongVault) {
                // This may throw InvalidatedCredentialsError, which the catch below reports as a
                // vault error.
                this.cipher = getMasterKeyCipher((DeviceSecurityStrongVault) this.vault);
                biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(this.cipher));
            } else {
                biometricPrompt.authenticate(promptInfo);
            }
        } catch (VaultError e) {
            // Vault errors are encoded by VaultErrors, so their codes come from the vault error
            // classes, while lockouts and prompt errors use the device error codes.
            finishWithError(VaultErrors.toJSON(e));
        }
    }

    /**
     * Paired keys decrypt the stored master passcode; the older single key decrypts the stored
     * "mk" entry when there is one, else encrypts a new one.
     */
    private Cipher getMasterKeyCipher(DeviceSecurityStrongVault strongVault) throws VaultError {
        try {
            // A vault whose passcode is under the paired keys gets PairedAESKeysHelper's
            // decryption cipher for the stored IV string.
            if (strongVault.isAESPairedKeyEncrypted()) {
                return PairedAESKeysHelper.getDecryptionCipher(strongVault.biometricCypherKey, strongVault.getIVString());
            }
            // The IV string is Base64-decoded only when a master passcode is stored; otherwise iv
            // stays null and the older key is used for encryption.
            byte[] iv = strongVault.doesMasterPasscodeExist() ? PairedAESKeysHelper.decodeBase64StringToBytes(strongVault.getIVString()) : null;
            // true asks for a key that needs user authentication, but only a newly created key
            // gets this setting; an existing alias keeps the key it already has.
            return BiometricCipherHelper.getCipher(strongVault.biometricCypherKey, iv, true);
        } catch (InvalidatedCredentialsError e) {
            // Marks the vault invalidated before passing the error on, so later calls see that
            // state even though this prompt fails.
            strongVault.setIsInvalidated(true);
            throw e;
        }
    }

    private BiometricPrompt createBiometricPrompt() {
        // Callbacks are posted to the main looper, so setResult and finish run on the UI thread.
        Executor executor = new Handler(Looper.getMainLooper())::post;

        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Uses NonVaultBiometricPromptActivity's mapping of prompt codes, so both prompt
                // activities report the same device errors.
                DeviceError error = NonVaultBiometricPromptActivity.getPromptError(errorCode, errString);
                finishWithError(DeviceErrors.toJSON(error));
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Device.getInstance().clearBiometricsLock();

                try {
                    // setMasterKeyCipher may throw, which turns a successful prompt into
                    // RESULT_CANCELED with the vault error.
                    if (vault instanceof DeviceSecurityStrongVault) {
                        ((DeviceSecurityStrongVault) vault).setMasterKeyCipher(cipher);
                    } else if (vault instanceof DeviceSecurityWeakVault) {
                        ((DeviceSecurityWeakVault) vault).setIsAuthenticated(true);
                    }
                    // The result is set before finish so it is in place when the caller receives
                    // it.
                    setResult(RESULT_OK);
                    finish();
                } catch (VaultError e) {
                    finishWithError(VaultErrors.toJSON(e));
                }
            }
        };

        return new BiometricPrompt(this, executor, callback);
    }

    /**
     * Texts come from the vault's config. A strong vault needs strong biometrics, or the system
     * passcode where the device has none; the system passcode leaves no negative button.
     */
    private BiometricPrompt.PromptInfo createPromptInfo() {
        IdentityVaultConfig config = this.vault.config;
        // Examples: a weak vault with "Both" allows BIOMETRIC_WEAK | DEVICE_CREDENTIAL; a strong
        // vault on a device whose level is not "strong", with any other type such as "Biometrics",
        // allows only DEVICE_CREDENTIAL, so it gets no negative button.
        int biometric = BiometricManager.Authenticators.BIOMETRIC_WEAK;
        if (this.vault instanceof DeviceSecurityStrongVault) {
            boolean isStrong = Device.getInstance().getBiometricStrengthLevel(this).equals("strong");
            biometric = isStrong ? BiometricManager.Authenticators.BIOMETRIC_STRONG : BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        }

        int authenticators;
        // "SystemPasscode" ignores the biometric choice; a type other than the two named ones uses
        // the biometric value alone.
        switch (config.deviceSecurityType) {
            case "SystemPasscode":
                authenticators = BiometricManager.Authenticators.DEVICE_CREDENTIAL;
                break;
            case "Both":
                authenticators = biometric | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
                break;
            default:
                authenticators = biometric;
        }

        BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder()
                .setConfirmationRequired(false)
                .setTitle(config.androidBiometricsPromptTitle)
                .setSubtitle(config.androidBiometricsPromptSubtitle)
                .setDescription(config.androidBiometricsPromptDescription)
                .setAllowedAuthenticators(authenticators);

        // The androidx PromptInfo builder refuses a negative button when the device credential is
        // allowed, and needs one when it is not, so the text is set only in that case.
        if ((authenticators & BiometricManager.Authenticators.DEVICE_CREDENTIAL) == 0) {
            promptInfoBuilder.setNegativeButtonText(config.androidBiometricsNegativeButtonText);
        }

        return promptInfoBuilder.build();
    }

    /**
     * Every failure leaves through here with RESULT_CANCELED and the error's JSON string under
     * "errorJson".
     */
    private void finishWithError(JSONObject error) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("errorJson", error.toString());
        this.setResult(RESULT_CANCELED, resultIntent);
        this.finish();
    }
}
