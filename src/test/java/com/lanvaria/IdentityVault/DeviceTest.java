/*
 * Checks what the Device singleton reports on the device VaultTestBase prepares, which has a
 * secure lock screen and a fingerprint feature, and how its biometrics lockout is set and cleared.
 */
package com.lanvaria.IdentityVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

public class DeviceTest extends VaultTestBase {

    @Test
    public void probesTellWhatTheDeviceOffers() {
        Device device = Device.getInstance();
        assertTrue(device.isBiometricsSupported(this.activity));
        assertTrue(device.isBiometricsEnabled(this.activity));
        // Only the fingerprint feature is enabled in setup, so it is the only hardware listed.
        assertEquals("[\"fingerprint\"]", device.getAvailableHardware(this.activity).toString());
        assertTrue(device.isDevicePasscodeSet(this.activity));
        assertEquals("strong", device.getBiometricStrengthLevel(this.activity));
        assertFalse(device.hasSecureHardware(this.activity));

        ShadowBiometricManager biometrics = Shadow.extract(this.activity.getSystemService(BiometricManager.class));
        // Once the shadow refuses authentication, isBiometricsEnabled turns false and the strength
        // level reported drops from "strong" to "weak".
        biometrics.setCanAuthenticate(false);
        assertFalse(device.isBiometricsEnabled(this.activity));
        assertEquals("weak", device.getBiometricStrengthLevel(this.activity));
    }

    @Test
    public void lockoutLastsUntilCleared() {
        Device device = Device.getInstance();
        assertFalse(device.isLockedOutOfBiometrics());
        // Device is shared across tests, so its lockout would carry over; VaultTestBase clears it
        // before each test.
        device.setBiometricsLock();
        assertTrue(device.isLockedOutOfBiometrics());
        device.clearBiometricsLock();
        // The permanent lock also reports a lockout, and clearBiometricsLock removes it just as it
        // removes the ordinary one.
        device.setPermanentBiometricsLock();
        assertTrue(device.isLockedOutOfBiometrics());
        device.clearBiometricsLock();
        assertFalse(device.isLockedOutOfBiometrics());
    }
}
