// Stand-in for the TensorFlow Lite interpreter, whose native library doesn't load on this JVM. It
// ignores the model and answers from the input image float[1][h][w][3] (RGB in 0..1), where a
// pixel's darkness is 1 minus its mean. With four outputs (SSD detector: boxes, classes, scores,
// count) it gives a NUMBER box (class 1; top, left, bottom, right in 0..1) around each band of
// rows holding pixels darker than 0.05, top to bottom, scored by their share of it, or none on a
// blank image. With one output float[1][n][10] (digit classifier) it cuts the image into n
// equal-width cells: the middle half of a cell, of mean darkness m, reads v = 10m - 1, and digit k
// scores 1 - |k - v| / 10.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

public final class Interpreter {
    public Interpreter(ByteBuffer model) {
    }

    public void run(Object input, Object output) {
        runForMultipleInputsOutputs(new Object[]{input}, Collections.singletonMap(0, output));
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        float[][][] image = ((float[][][][]) inputs[0])[0];
        int h = image.length, w = image[0].length;
        if (outputs.size() == 4) {
            float[][] boxes = ((float[][][]) outputs.get(0))[0];
            float[] count = (float[]) outputs.get(3);
            int top = -1, left = w, right = 0, dark = 0;
            for (int y = 0; y <= h; y++) {
                int inRow = 0;
                for (int x = 0; y < h && x < w; x++)
                    if (darkness(image[y][x]) > 0.05f) {
                        left = Math.min(left, x);
                        right = Math.max(right, x + 1);
                        inRow++;
                    }
                if (inRow > 0 && top < 0)
                    top = y;
                dark += inRow;
                if (inRow == 0 && top >= 0) {
                    int n = (int) count[0];
                    if (n < boxes.length) {
                        boxes[n] = new float[]{(float) top / h, (float) left / w, (float) y / h, (float) right / w};
                        ((float[][]) outputs.get(1))[0][n] = 1;
                        ((float[][]) outputs.get(2))[0][n] = (float) dark / ((y - top) * (right - left));
                        count[0]++;
                    }
                    top = -1;
                    left = w;
                    right = 0;
                    dark = 0;
                }
            }
        } else {
            float[][] scores = ((float[][][]) outputs.get(0))[0];
            int cell = w / scores.length;
            for (int i = 0; i < scores.length; i++) {
                float sum = 0;
                for (float[][] row : image)
                    for (int x = i * cell + cell / 4; x < i * cell + cell * 3 / 4; x++)
                        sum += darkness(row[x]);
                float v = 10 * sum / (h * (cell * 3 / 4 - cell / 4)) - 1;
                for (int k = 0; k < 10; k++)
                    scores[i][k] = 1 - Math.abs(k - v) / 10;
            }
        }
    }

    private static float darkness(float[] rgb) {
        return 1 - (rgb[0] + rgb[1] + rgb[2]) / 3;
    }
}
