package com.blockchain.core;

/**
 * Thrown when a block, transaction or chain breaks a consensus rule.
 */
public class ValidationException extends RuntimeException {

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
