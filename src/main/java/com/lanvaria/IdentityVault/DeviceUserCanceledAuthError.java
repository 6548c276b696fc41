/*
 * Device error with code 4 and a fixed message for a canceled prompt.
 */
package com.lanvaria.IdentityVault;

public class DeviceUserCanceledAuthError extends DeviceError {
    public DeviceUserCanceledAuthError() {
        super("The user canceled the authentication", 4);
    }
}
