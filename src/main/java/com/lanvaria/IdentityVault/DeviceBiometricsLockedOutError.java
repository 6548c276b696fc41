/*
 * Device error with code 2; BiometricPromptActivity raises it on lockout.
 */
package com.lanvaria.IdentityVault;

public class DeviceBiometricsLockedOutError extends DeviceError {
    public DeviceBiometricsLockedOutError() {
        super("Biometrics are locked out", 2);
    }
}
