/*
 * Drives the IdentityVault plug-in from a text file of commands inside a Robolectric run. Each
 * line that is not blank and not a # comment is either an @-command that changes the simulated
 * device or the app's lifecycle, or a plug-in action passed to HostActivity.exec with its JSON
 * arguments. After every line the main looper is drained, and any activity the app started for a
 * result is built by hand. A prompt activity then stays in pendingPrompt until an @prompt line
 * answers it, unless it finished by itself. Results are written to standard output.
 */
package com.lanvaria.IdentityVault.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import com.lanvaria.IdentityVault.Device;
import com.lanvaria.IdentityVault.NonVaultBiometricPromptActivity;
import com.lanvaria.IdentityVault.stubs.AndroidKeyStoreProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * The start: runs the calls of the file named by -Dcalls through the Cordova app HostActivity, one
 * line each (see README.md), on a device with a secure lock screen and strong fingerprints.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultHost {
    private static final int REQUEST_CODE_NON_VAULT = 1;

    private ActivityController<HostActivity> host;
    /**
     * Set together with pendingPrompt by startRequestedActivity and cleared together with it by
     * deliverResult.
     */
    private ShadowActivity.IntentForResult pendingIntent;
    private Activity pendingPrompt;

    @Test
    public void run() throws Exception {
        // Registered before the app is built, so the provider is in place before any vault code
        // loads keystore keys.
        Security.addProvider(new AndroidKeyStoreProvider());
        host = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = host.get();
        // The device starts with a secure keyguard, a set device passcode, fingerprint hardware
        // and strong biometrics; @biometrics changes only the last of these.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        setBiometrics("strong");

        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls")));
        // Counts from 1 to match the file's line numbers, which also go into callback ids; for
        // example, "getValue" on the third line gets the callback id "3:getValue".
        for (int number = 1; number <= lines.size(); number++) {
            String line = lines.get(number - 1).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splits only at the first run of whitespace, so JSON arguments keep their spaces; for
            // example, `setValue ["a", "b"]` gives "setValue" and the rest `["a", "b"]`.
            String[] parts = line.split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                // "@background N" pauses and stops the app, sleeps N milliseconds on this thread,
                // then restarts and resumes the app, so real time passes while it is in the
                // background.
                case "@background":
                    host.pause().stop();
                    Thread.sleep(Long.parseLong(rest));
                    host.restart().resume();
                    break;
                // "@prompt success" or "@prompt error N" answers the prompt that is currently
                // open.
                case "@prompt":
                    answerPrompt(rest);
                    break;
                case "@biometrics":
                    setBiometrics(rest);
                    break;
                case "@device":
                    printDevice(activity);
                    break;
                // The rest of the line is passed as the "promptConfig" extra to the app's own
                // prompt, under REQUEST_CODE_NON_VAULT.
                case "@nonvault":
                    Intent intent = new Intent(activity, NonVaultBiometricPromptActivity.class);
                    intent.putExtra("promptConfig", rest);
                    activity.startActivityForResult(intent, REQUEST_CODE_NON_VAULT);
                    break;
                default:
                    // Any other first word is a plug-in action; a line with no arguments sends the
                    // empty JSON array "[]".
                    activity.exec(parts[0], number + ":" + parts[0], rest.isEmpty() ? "[]" : rest);
            }
            // Drains the main looper so work posted by this line runs before any requested
            // activity is started.
            shadowOf(Looper.getMainLooper()).idle();
            startRequestedActivity(activity);
        }
    }

    /** Starts the activity the app asked for, as Android would; one that ends at once answers at once. */
    private void startRequestedActivity(HostActivity activity) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            return;
        }
        // Loads the class named in the intent's component and builds the activity with that same
        // intent, so its extras, such as "key" or "promptConfig", reach it.
        Class<?> type = Class.forName(started.intent.getComponent().getClassName());
        pendingIntent = started;
        // setup runs create, start and resume; an activity that calls finish in onCreate, as
        // BiometricPromptActivity does on lockout, is already finishing afterwards.
        pendingPrompt = (Activity) Robolectric.buildActivity(type.asSubclass(Activity.class), started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Such an activity has already set its result, so the result is delivered now without
        // waiting for an @prompt line.
        if (pendingPrompt.isFinishing()) {
            deliverResult();
        }
    }

    private void answerPrompt(String answer) {
        if (pendingPrompt == null) {
            System.out.println("@prompt: no prompt is open");
            return;
        }
        // Any answer other than "success" must have the error code as its second word; for
        // example, "error 10" reports code 10 with the message "prompt error 10".
        if (answer.equals("success")) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else {
            String[] error = answer.split("\\s+");
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(Integer.parseInt(error[1]), "prompt error " + error[1]);
        }
        // Drains the looper so the prompt's callback runs and sets its result before the result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        deliverResult();
    }

    /** The app's own prompt is printed; a vault's prompt answers the plug-in through Cordova. */
    private void deliverResult() {
        ShadowActivity prompt = shadowOf(pendingPrompt);
        Intent data = prompt.getResultIntent();
        // The app's own prompt is only printed; every other result goes back to the Cordova app as
        // onActivityResult, with the original intent.
        if (pendingIntent.requestCode == REQUEST_CODE_NON_VAULT) {
            String errorJson = data == null ? null : data.getStringExtra("errorJson");
            String code = prompt.getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED";
            System.out.println("nonvault " + code + (errorJson == null ? "" : " " + errorJson));
        } else {
            shadowOf(host.get()).receiveResult(pendingIntent.intent, prompt.getResultCode(), data);
            // Drains the looper so the plug-in's callback runs before the next line.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Clearing both lets answerPrompt tell that no prompt is open.
        pendingPrompt = null;
        pendingIntent = null;
    }

    /**
     * "none" makes the shadow report that nothing can authenticate; "weak" sets BIOMETRIC_WEAK,
     * and any other value, "none" included, sets BIOMETRIC_STRONG.
     */
    private void setBiometrics(String level) {
        ShadowBiometricManager biometrics = Shadow.extract(host.get().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(!level.equals("none"));
        biometrics.setAuthenticatorType(level.equals("weak") ? BiometricManager.Authenticators.BIOMETRIC_WEAK : BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    private void printDevice(Activity activity) {
        Device device = Device.getInstance();
        System.out.println("device isBiometricsSupported=" + device.isBiometricsSupported(activity)
                + " isBiometricsEnabled=" + device.isBiometricsEnabled(activity)
                + " getAvailableHardware=" + device.getAvailableHardware(activity)
                + " isDevicePasscodeSet=" + device.isDevicePasscodeSet(activity)
                + " getBiometricStrengthLevel=" + device.getBiometricStrengthLevel(activity)
                + " hasSecureHardware=" + device.hasSecureHardware(activity)
                + " isLockedOutOfBiometrics=" + device.isLockedOutOfBiometrics());
    }
}
