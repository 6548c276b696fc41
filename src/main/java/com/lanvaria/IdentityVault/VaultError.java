package com.lanvaria.IdentityVault;

/**
 * Base of every error a vault raises; VaultErrors.toJSON sends its code and message to JavaScript.
 */
public class VaultError extends Exception {
    private final int errorCode;

    public VaultError() {
        this("An unexpected vault error happened");
    }

    /**
     * Code 0; wrapped library exceptions become this plain kind.
     */
    public VaultError(String message) {
        this(message, 0);
    }

    protected VaultError(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
