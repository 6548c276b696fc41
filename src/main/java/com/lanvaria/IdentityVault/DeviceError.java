package com.lanvaria.IdentityVault;

/**
 * Base of the errors of the app's own biometric prompt; DeviceErrors.toJSON sends its code and
 * message.
 */
public class DeviceError extends Exception {
    private final int errorCode;

    /**
     * The public constructor gives code 0; subclasses pass their own code.
     */
    public DeviceError(String message) {
        this(message, 0);
    }

    protected DeviceError(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
