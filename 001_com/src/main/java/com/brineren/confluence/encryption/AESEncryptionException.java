/*
 * Checked exception for encryption failures. It offers the standard four constructors: empty, with
 * a message, with a message and cause, and with a cause.
 */
package com.brineren.confluence.encryption;

public class AESEncryptionException extends Exception {
    public AESEncryptionException() { }
    
    public AESEncryptionException(String message) {
        super(message);
    }
    
    public AESEncryptionException(String message, Throwable throwable) {
        super(message, throwable);
    }
    
    public AESEncryptionException(Throwable throwable) {
        super(throwable);
    }
}
