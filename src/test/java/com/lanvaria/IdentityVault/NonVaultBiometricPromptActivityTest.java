/*
 * Drives NonVaultBiometricPromptActivity directly with a promptConfig extra, with no plug-in call.
 * A successful prompt ends with RESULT_OK; failures end with RESULT_CANCELED and an errorJson
 * extra carrying a code.
 */
package com.lanvaria.IdentityVault;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class NonVaultBiometricPromptActivityTest extends VaultTestBase {

    private Activity start(String promptConfig) {
        Intent intent = new Intent(this.activity, NonVaultBiometricPromptActivity.class).putExtra("promptConfig", promptConfig);
        Activity prompt = Robolectric.buildActivity(NonVaultBiometricPromptActivity.class, intent).setup().get();
        // Runs queued main-thread work so the activity's prompt is in place before the shadow
        // answers it.
        shadowOf(Looper.getMainLooper()).idle();
        return prompt;
    }

    private int errorCode(Activity prompt) throws Exception {
        // The result is set on the main thread, so the looper is idled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(prompt).getResultCode());
        return new JSONObject(shadowOf(prompt).getResultIntent().getStringExtra("errorJson")).getInt("code");
    }

    @Test
    public void successAnswersOk() {
        Activity prompt = start("{\"androidBiometricsPromptTitle\":\"Confirm\"}");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
    }

    @Test
    public void promptErrorsAnswerWithTheirDeviceErrors() throws Exception {
        Activity cancelled = start("{}");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel");
        // A cancelled prompt answers with code 4 and a lockout with 2.
        assertEquals(4, errorCode(cancelled));

        Activity lockedOut = start("{}");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "lockout");
        assertEquals(2, errorCode(lockedOut));
        // The lockout carries over: a new prompt started with no error injected answers 2 as well.
        assertEquals(2, errorCode(start("{}")));

        // A promptConfig that is not JSON answers with code 1.
        assertEquals(1, errorCode(start("not json")));
    }
}
