/*
 * Maps the detector's numeric class ids to types.
 */
package com.ixnolin.cardscanner.models;

public enum RecognitionType {
    OTHER(0),
    NUMBER(1);
    private final int id;

    RecognitionType(final int id) {
        this.id = id;
    }

    /**
     * Overloads the built-in name lookup. Only 0 and 1 are accepted, and any other id throws.
     */
    public static RecognitionType valueOf(final  int id) {
        switch (id) {
            case 0:
                return OTHER;
            case 1:
                return NUMBER;
            default:
                throw new IllegalArgumentException("Type with given id was not found.");
        }
    }
}
