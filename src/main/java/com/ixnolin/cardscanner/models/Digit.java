package com.ixnolin.cardscanner.models;

/**
 * One digit that the classifier read at a position of the card number, with its confidence.
 */
public class Digit {
    private final int value;
    private final float confidence;

    public Digit(int value, float confidence) {
        this.value = value;
        this.confidence = confidence;
    }

    public int getValue() {
        return value;
    }

    public float getConfidence() {
        return confidence;
    }
}
