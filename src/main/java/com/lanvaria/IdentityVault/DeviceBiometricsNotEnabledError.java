/*
 * Device error with code 5 and a fixed enrollment message.
 */
package com.lanvaria.IdentityVault;

public class DeviceBiometricsNotEnabledError extends DeviceError {
    public DeviceBiometricsNotEnabledError() {
        super("No biometrics or device credential are enrolled", 5);
    }
}
