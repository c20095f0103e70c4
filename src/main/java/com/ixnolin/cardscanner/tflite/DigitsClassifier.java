/*
 * Runs the card-digit TFLite model on a number-strip bitmap and returns, for each position, all
 * ten digits ranked by the model's score. The model is read into a direct buffer by
 * TensorflowObjectDetectionAPI.loadModel, pixels turns the bitmap into its float input, and digits
 * fixes how many positions the output has.
 */
package com.ixnolin.cardscanner.tflite;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixnolin.cardscanner.models.Digit;

import org.tensorflow.lite.Interpreter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DigitsClassifier {
    private final Interpreter interpreter;
    private final int digits;

    public DigitsClassifier(Context context, int digits) throws IOException {
        interpreter = new Interpreter(TensorflowObjectDetectionAPI.loadModel(context, "card_digits.tflite"));
        this.digits = digits;
    }

    /**
     * Reads the 580x80 number strip: for each position, the ten digits by falling confidence.
     */
    public List<List<Digit>> recognizeImage(Bitmap bitmap) {
        float[][][] scores = new float[1][digits][10];
        interpreter.run(TensorflowObjectDetectionAPI.pixels(bitmap), scores);
        List<List<Digit>> result = new ArrayList<>();
        for (float[] position : scores[0]) {
            List<Digit> ranked = new ArrayList<>();
            for (int k = 0; k < 10; k++)
                ranked.add(new Digit(k, position[k]));
            // Sorted by descending confidence, so index 0 of each list is the model's top pick for
            // that position.
            ranked.sort((a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
            result.add(ranked);
        }
        return result;
    }
}
