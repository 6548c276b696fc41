/*
 * Device error with code 1 that carries the caller's own message.
 */
package com.lanvaria.IdentityVault;

public class DeviceInvalidArgumentsError extends DeviceError {
    public DeviceInvalidArgumentsError(String message) {
        super(message, 1);
    }
}
