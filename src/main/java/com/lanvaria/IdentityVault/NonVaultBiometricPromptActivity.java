/*
 * Shows a biometric prompt that is not tied to any vault and returns its outcome through
 * setResult. Success returns RESULT_OK; every failure returns RESULT_CANCELED with DeviceError
 * JSON in the "errorJson" extra. onCreate hides the screen, parses the "promptConfig" extra into a
 * PromptConfig, builds the prompt and its info, then calls authenticate. authenticate first checks
 * Device for a lockout. getPromptError maps prompt errors and records lockouts in Device, so a
 * lockout here also refuses later prompts until it lapses or a success clears it.
 */
package com.lanvaria.IdentityVault;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class NonVaultBiometricPromptActivity extends AppCompatActivity {
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * Also used by BiometricPromptActivity before its own super.onCreate.
     */
    static void hideScreenBehindPrompt(AppCompatActivity activity) {
        // Dim the screen or show the splash behind the prompt
        if (Device.getInstance().isHideScreenOnBackgroundEnabled()) {
            // Dimming takes precedence; otherwise a "splash" drawable and a "Splash" theme are
            // looked up by name in the host app.
            if (Device.getInstance().isDimBackgroundBehindBiometricsEnabled()) {
                final Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } else {
                try {
                    int launchScreenDrawable = activity.getResources().getIdentifier("splash", "drawable", activity.getPackageName());
                    int splashTheme = activity.getResources().getIdentifier("Splash", "style", activity.getPackageName());
                    activity.setTheme(splashTheme);
                    activity.getWindow().getDecorView().findViewById(android.R.id.content).setBackgroundResource(launchScreenDrawable);
                } catch (Exception e) {
                    final Window window = activity.getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so that a theme change takes effect before the window content
        // is created.
        hideScreenBehindPrompt(this);

        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();

        try {
            String promptParams = intent.getStringExtra("promptConfig");

            PromptConfig config = getPromptConfig(promptParams);

            this.setTitle(null);
            this.biometricPrompt = createBiometricPrompt();
            this.promptInfo = createPromptInfo(this, config);

            authenticate();
        } catch (DeviceError e) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("errorJson", DeviceErrors.toJSON(e).toString());
            this.setResult(RESULT_CANCELED, resultIntent);
            this.finish();
        }
    }

    private void authenticate() {
        try {
            // A lockout recorded by an earlier prompt refuses the request without showing the
            // system dialog; a lapsed temporary lock is cleared by this check.
            if (Device.getInstance().isLockedOutOfBiometrics()) {
                throw new DeviceBiometricsLockedOutError();
            }

            this.biometricPrompt.authenticate(promptInfo);
        } catch (DeviceError e) {
            System.out.println(e.getErrorCode());
            Intent resultIntent = new Intent();
            resultIntent.putExtra("errorJson", DeviceErrors.toJSON(e).toString());
            this.setResult(RESULT_CANCELED, resultIntent);
            this.finish();
        }
    }

    private BiometricPrompt createBiometricPrompt() {
        // Posts callbacks to the main looper, so setResult and finish run on the UI thread.
        Executor executor = new Handler(Looper.getMainLooper())::post;

        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                onPromptError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // A success clears both temporary and permanent lockouts.
                Device.getInstance().clearBiometricsLock();

                setResult(RESULT_OK);
                finish();
            }
        };

        return new BiometricPrompt(this, executor, callback);
    }

    private BiometricPrompt.PromptInfo createPromptInfo(Activity currentActivity, PromptConfig config) {
        // A strong device restricts the prompt to BIOMETRIC_STRONG; otherwise BIOMETRIC_WEAK is
        // allowed.
        boolean isStrong = Device.getInstance().getBiometricStrengthLevel(currentActivity).equals("strong");

        BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder()
                .setConfirmationRequired(false);

        if (config.androidBiometricsPromptDescription != null) {
            promptInfoBuilder.setDescription(config.androidBiometricsPromptDescription);
        }

        if (config.androidBiometricsPromptSubtitle != null) {
            promptInfoBuilder.setSubtitle(config.androidBiometricsPromptSubtitle);
        }

        if (config.androidBiometricsPromptTitle != null) {
            promptInfoBuilder.setTitle(config.androidBiometricsPromptTitle);
        }

        // Always set, because a prompt that does not allow the device credential needs a negative
        // button.
        promptInfoBuilder.setNegativeButtonText(config.androidBiometricsNegativeButtonText);

        if (isStrong) {
            promptInfoBuilder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        } else {
            promptInfoBuilder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        }

        return promptInfoBuilder.build();
    }

    private void onPromptError(int errorCode, CharSequence errString) {
        DeviceError error = getPromptError(errorCode, errString);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("errorJson", DeviceErrors.toJSON(error).toString());
        this.setResult(RESULT_CANCELED, resultIntent);
        this.finish();
    }

    /**
     * Maps a prompt error code to its DeviceError and records a lockout in Device; also used by
     * BiometricPromptActivity.
     */
    static DeviceError getPromptError(int errorCode, CharSequence errString) {
        DeviceError error;
        switch (errorCode) {
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                Device.getInstance().setPermanentBiometricsLock();
                error = new DeviceBiometricsLockedOutError();
                break;
            case BiometricPrompt.ERROR_LOCKOUT:
                Device.getInstance().setBiometricsLock();
                error = new DeviceBiometricsLockedOutError();
                break;
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:
                error = new DeviceSecurityNotAvailableError();
                break;
            case BiometricPrompt.ERROR_CANCELED:
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                error = new DeviceUserCanceledAuthError();
                break;
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                error = new DeviceBiometricsNotEnabledError();
                break;
            default:
                // Unmapped codes keep the system's error text.
                error = new DeviceError(errString.toString());
        }
        return error;
    }

    /**
     * When a JSONException message has the form "No value for X", it is rewritten to name X as the
     * missing required property. Every other parse error keeps its original message, and both
     * become DeviceInvalidArgumentsError.
     */
    private PromptConfig getPromptConfig(String promptParams) throws DeviceInvalidArgumentsError {
        try {
            JSONObject paramsJson = new JSONObject(promptParams);
            return new PromptConfig(paramsJson);
        } catch (JSONException e) {
            String message = e.getLocalizedMessage();
            if (message.contains("No value for ")) {
                String paramName = message.replace("No value for ", "");
                String finalMessage = String.format("Config object is missing the required '%s' property. [Docs: https://ionic.io/docs/identity-vault/interfaces/promptconfig]", paramName);
                throw new DeviceInvalidArgumentsError(finalMessage);
            }

            throw new DeviceInvalidArgumentsError(e.getLocalizedMessage());
        }
    }
}
