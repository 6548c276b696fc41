/*
 * Keeps process-wide biometric state in one lazily created instance and answers questions about
 * the device's biometric and keystore abilities. The state is a temporary lockout, kept as a
 * timestamp that lapses after 30 seconds, or a permanent lockout, plus two screen-hiding flags.
 * Prompt callbacks set the lockout and later prompts read it through isLockedOutOfBiometrics,
 * which also clears a lapsed lock. The capability queries read KeyguardManager, BiometricManager
 * or PackageManager and return false or "weak" below API 23. hasSecureHardware generates a
 * short-lived AES key in AndroidKeyStore and asks where that key lives.
 */
package com.lanvaria.IdentityVault;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.biometric.BiometricManager;

import java.security.KeyStore;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

import org.json.JSONArray;

public class Device {

    /**
     * Set only by setPermanentBiometricsLock; stays true until clearBiometricsLock runs, for
     * example after a successful prompt.
     */
    private boolean mBiometricsPermanentlyLocked = false;
    /**
     * Start of a temporary lockout; null means no temporary lockout is running.
     */
    private Date mBiometricsLockedAt = null;
    private boolean mHideScreenOnBackgroundEnabled = false;
    private boolean mDimBackgroundBehindBiometricsEnabled = false;
    private final String TAG = "Device";

    /**
     * The single shared instance, created by getInstance on first use.
     */
    public static Device device;

    private Device() {
    }

    /**
     * Returns the same object on every call after the first, so lock state and flags set by one
     * caller are seen by all others.
     */
    public static Device getInstance() {
        if (device == null) {
            device = new Device();
        }
        return device;
    }

    /**
     * A permanent lock wins; otherwise a timestamp older than 30000 ms counts as lapsed and is
     * cleared as a side effect.
     */
    public boolean isLockedOutOfBiometrics() {
        if (mBiometricsPermanentlyLocked) {
            return true;
        }

        if (mBiometricsLockedAt == null) {
            return false;
        }

        // Example: locked at t, checked at t+31000 ms gives 31000 > 30000, so the lock is cleared
        // and false is returned. At exactly t+30000 the lock still holds because the test is
        // strictly greater.
        boolean finished = (Math.abs(new Date().getTime() - mBiometricsLockedAt.getTime()) > 30000);
        if (finished) {
            clearBiometricsLock();
            return false;
        }

        return true;
    }

    /**
     * Each call restarts the 30-second window and leaves the permanent flag as it is.
     */
    public void setBiometricsLock() {
        mBiometricsLockedAt = new Date();
    }

    public void setPermanentBiometricsLock() {
        mBiometricsPermanentlyLocked = true;
    }

    /**
     * Clears both kinds of lock at once.
     */
    public void clearBiometricsLock() {
        mBiometricsPermanentlyLocked = false;
        mBiometricsLockedAt = null;
    }

    public boolean isHideScreenOnBackgroundEnabled() {
        return mHideScreenOnBackgroundEnabled;
    }

    public boolean isDimBackgroundBehindBiometricsEnabled() {
        return mDimBackgroundBehindBiometricsEnabled;
    }

    /**
     * Both flags are set together; the prompt activity reads dim only when enabled is true.
     */
    public void setHideScreenOnBackgroundEnabled(boolean enabled, boolean dim) {
        mHideScreenOnBackgroundEnabled = enabled;
        mDimBackgroundBehindBiometricsEnabled = dim;
    }

    /**
     * True when a PIN, pattern, password or SIM lock secures the keyguard; always false below API
     * 23.
     */
    private boolean canUseKeychainAuthentication(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        return keyguard.isKeyguardSecure();
    }

    /**
     * Asks KeyguardManager.isDeviceSecure, which counts only PIN, pattern or password; false below
     * API 23.
     */
    public boolean isDevicePasscodeSet(Activity currentActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager km = (KeyguardManager) currentActivity.getSystemService(Context.KEYGUARD_SERVICE);
            return km.isDeviceSecure();
        } else {
            Log.d(TAG,"Android Version less than M: Biometrics Not Enabled");
            return false;
        }
    }

    /**
     * Returns a JSON array of the names "fingerprint", "iris" and "face" in that order, each at
     * most once; it is empty when none is found.
     */
    public JSONArray getAvailableHardware(Activity currentActivity) {
        JSONArray availableHardware = new JSONArray();
        final PackageManager pm = currentActivity.getPackageManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                availableHardware.put("fingerprint");
            }
        }

        if (pm.hasSystemFeature(PackageManager.FEATURE_IRIS)) {
            availableHardware.put("iris");
        } else {
            try {
                // Fallback when the system feature is absent: an installed vendor service package
                // counts as iris hardware, and NameNotFoundException means it is absent.
                pm.getPackageInfo("com.samsung.android.server.iris", PackageManager.GET_META_DATA);
                availableHardware.put("iris");
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if (pm.hasSystemFeature(PackageManager.FEATURE_FACE)) {
            availableHardware.put("face");
        } else {
            try {
                pm.getPackageInfo("com.samsung.android.bio.face.service", PackageManager.GET_META_DATA);
                availableHardware.put("face");
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return availableHardware;
    }

    /**
     * True only when BiometricManager reports BIOMETRIC_SUCCESS, meaning the hardware is present
     * and usable with an enrolled biometric.
     */
    public boolean isBiometricsEnabled(Activity currentActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricManager biometricManager = BiometricManager.from(currentActivity.getApplicationContext());
            return (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS);
        } else {
            Log.d(TAG,"Android Version less than M: Biometrics Not Enabled");
            return false;
        }
    }

    /**
     * Looser than isBiometricsEnabled: needs a secure keyguard, hardware not reported missing, and
     * at least one entry from getAvailableHardware. Hardware with nothing enrolled still counts as
     * supported.
     */
    public boolean isBiometricsSupported(Activity currentActivity) {
        if (!canUseKeychainAuthentication(currentActivity.getApplicationContext())) {
            Log.d(TAG,"Keychain Auth Unavailable: Biometrics Unavailable");
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricManager biometricManager = BiometricManager.from(currentActivity.getApplicationContext());
            // Any result other than BIOMETRIC_ERROR_NO_HARDWARE, such as none enrolled, counts as
            // supported.
            boolean isDeviceSupported = biometricManager.canAuthenticate() != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
            boolean areDevicesAvailable = !(getAvailableHardware(currentActivity).length() == 0);
            return isDeviceSupported && areDevicesAvailable;
        } else {
            Log.d(TAG,"Android Version less than M: Biometrics Unavailable");
            return false;
        }
    }

    /**
     * Returns "strong" only when a Class 3 biometric can authenticate right now; otherwise, and
     * always below API 23, it returns "weak".
     */
    public String getBiometricStrengthLevel(Activity currentActivity) {
        String strengthLevel = "weak";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricManager biometricManager = BiometricManager.from(currentActivity.getApplicationContext());
            boolean isStrongBiometricEnabled = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
            if (isStrongBiometricEnabled) {
                strengthLevel = "strong";
            }
        }

        return strengthLevel;
    }

    /**
     * Any exception along the way makes the result false.
     */
    public boolean hasSecureHardware(Context ctx) {
        String SECRET_KEY = "iv_test_key";
        boolean isInsideSecureHw = false;

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            }

            KeyStore ks = KeyStore.getInstance(
                    "AndroidKeyStore"
            );

            ks.load(null);

            //clean up previous key/entries
            SecretKey keyRef = (SecretKey) ks.getKey(SECRET_KEY, null);
            // Removes a leftover key from an earlier run that failed before its own delete, so
            // generation starts fresh.
            if (keyRef != null) {
                ks.deleteEntry(SECRET_KEY);
            }

            KeyGenerator kg = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
            );

            KeyGenParameterSpec.Builder aesBuilder = new KeyGenParameterSpec.Builder(
                    SECRET_KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(false)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // StrongBox is requested only on API 28+ and only when the feature is declared, so key
            // generation does not fail on devices without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                aesBuilder.setIsStrongBoxBacked(ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE));
            }

            kg.init(aesBuilder.build());

            SecretKey key = kg.generateKey();
            // check if key is secure
            SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
            KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);

            // Reports whether the keystore placed this key in secure hardware, whether TEE or
            // StrongBox.
            isInsideSecureHw = keyInfo.isInsideSecureHardware();

            // Deletes the probe key so a successful check leaves no entry behind.
            ks.deleteEntry(SECRET_KEY);
        } catch (Exception e) {
            System.out.println(e.getLocalizedMessage());
            return false;
        }

        return isInsideSecureHw;
    }
}
