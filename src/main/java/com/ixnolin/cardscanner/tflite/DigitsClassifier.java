package com.ixnolin.cardscanner.tflite;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixnolin.cardscanner.models.Digit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DigitsClassifier {
    public DigitsClassifier(Context context, int digits) throws IOException {
    }

    public List<List<Digit>> recognizeImage(Bitmap bitmap) {
        return new ArrayList<>();
    }
}
