/*
 * Unchecked exception for encryption and decryption failures, so callers need not declare it; it
 * is built with a message and, optionally, a cause.
 */
package com.evtevia.ebuild2.component.crypto.exception;

/**
 * <p> 加解密异常
 *
 */
public class CryptoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
