/*
 * Device error with code 3 and a fixed device-security message.
 */
package com.lanvaria.IdentityVault;

public class DeviceSecurityNotAvailableError extends DeviceError {
    public DeviceSecurityNotAvailableError() {
        super("Device security is not available", 3);
    }
}
