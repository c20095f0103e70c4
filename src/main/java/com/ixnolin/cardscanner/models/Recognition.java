/*
 * Holds one immutable detection result: its type, a confidence from 0 to 1 and a bounding box.
 * toString prints only the parts that are non-null.
 */
package com.ixnolin.cardscanner.models;

import android.graphics.RectF;

import java.util.Locale;

public class Recognition {

    private final RecognitionType type;
    private final Float confidence;
    private final RectF location;

    public Recognition(final RecognitionType type, final Float confidence, final RectF location) {
        this.type = type;
        this.confidence = confidence;
        this.location = location;
    }

    public RecognitionType getType() {
        return type;
    }

    public Float getConfidence() {
        return confidence;
    }

    public RectF getLocation() {
        return location;
    }

    @Override
    public String toString() {
        String resultString = "";
        if (type != null) {
            resultString += type.name() + " ";
        }
        if (confidence != null) {
            // A confidence of 0.875 prints as "(87.5%)". The English locale keeps the decimal
            // point fixed.
            resultString += String.format(Locale.ENGLISH, "(%.1f%%) ", confidence * 100.0f);
        }
        if (location != null) {
            resultString += "[ l:" + getLocation().left + ", t:" + getLocation().top + ", r:" + getLocation().right + ", b:" + getLocation().bottom + "]";
        }

        // trim drops the trailing space left when location is null.
        return resultString.trim();
    }
}
