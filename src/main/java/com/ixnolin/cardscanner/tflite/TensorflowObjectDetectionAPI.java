/*
 * Runs a detection model on a bitmap scaled to 300x300 and maps its detections back to the
 * original bitmap's pixel coordinates, keeping only those that score at least 0.5. The two static
 * helpers are shared with DigitsClassifier: pixels builds the float RGB input tensor, and
 * loadModel copies a model asset into a direct native-order buffer for the Interpreter.
 */
package com.ixnolin.cardscanner.tflite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.ixnolin.cardscanner.models.Recognition;
import com.ixnolin.cardscanner.models.RecognitionType;

import org.tensorflow.lite.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TensorflowObjectDetectionAPI {
    private static final int INPUT_SIZE = 300;
    private static final int MAX_DETECTIONS = 10;
    private static final float MIN_SCORE = 0.5f;
    private final Interpreter interpreter;

    public TensorflowObjectDetectionAPI(Context context) throws IOException {
        interpreter = new Interpreter(loadModel(context, "card_detector.tflite"));
    }

    public List<Recognition> recognizeImage(Bitmap bitmap) {
        float[][][] boxes = new float[1][MAX_DETECTIONS][4];
        float[][] classes = new float[1][MAX_DETECTIONS];
        float[][] scores = new float[1][MAX_DETECTIONS];
        float[] count = new float[1];
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, boxes);
        outputs.put(1, classes);
        outputs.put(2, scores);
        outputs.put(3, count);
        // The model sees a square 300x300 copy, but its box coordinates are fractions, so below
        // they scale back to the unscaled bitmap whatever its aspect ratio.
        interpreter.runForMultipleInputsOutputs(new Object[]{pixels(Bitmap.createScaledBitmap(bitmap, INPUT_SIZE, INPUT_SIZE, true))}, outputs);
        List<Recognition> recognitions = new ArrayList<>();
        // Only the first count[0] of the ten slots are read; the loop index is compared against
        // that float.
        for (int i = 0; i < count[0]; i++) {
            if (scores[0][i] < MIN_SCORE)
                continue;
            // Boxes are top, left, bottom, right in 0..1.
            float[] box = boxes[0][i];
            recognitions.add(new Recognition(RecognitionType.valueOf((int) classes[0][i]), scores[0][i],
                    new RectF(box[1] * bitmap.getWidth(), box[0] * bitmap.getHeight(), box[3] * bitmap.getWidth(), box[2] * bitmap.getHeight())));
        }
        return recognitions;
    }

    /**
     * The bitmap as float[1][height][width][3], RGB in 0..1.
     */
    static float[][][][] pixels(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        float[][][][] image = new float[1][h][w][3];
        for (int i = 0; i < argb.length; i++)
            for (int c = 0; c < 3; c++)
                image[0][i / w][i % w][c] = (argb[i] >> (16 - 8 * c) & 0xFF) / 255f;
        return image;
    }

    /**
     * Reads the model asset into a direct buffer: an asset compressed in the APK can't be mapped.
     */
    static ByteBuffer loadModel(Context context, String asset) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.getAssets().open(asset)) {
            byte[] chunk = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(chunk)) > 0; )
                bytes.write(chunk, 0, n);
        }
        ByteBuffer model = ByteBuffer.allocateDirect(bytes.size()).order(ByteOrder.nativeOrder());
        model.put(bytes.toByteArray());
        // put leaves the position at the end; rewind sets it back to 0 so the Interpreter reads
        // the model from the start.
        model.rewind();
        return model;
    }
}
