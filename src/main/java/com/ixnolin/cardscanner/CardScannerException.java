/*
 * Wraps a scanner setup failure under one fixed message and keeps the original throwable as a
 * suppressed exception.
 */
package com.ixnolin.cardscanner;

public class CardScannerException extends Exception {
    private static final String message = "Card scanner unit failed to initialize";

    CardScannerException(Throwable t) {
        super(message);
        this.addSuppressed(t);
    }
}
