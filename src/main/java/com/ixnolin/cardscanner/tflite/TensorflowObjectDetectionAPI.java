package com.ixnolin.cardscanner.tflite;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixnolin.cardscanner.models.Recognition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TensorflowObjectDetectionAPI {
    public TensorflowObjectDetectionAPI(Context context) throws IOException {
    }

    public List<Recognition> recognizeImage(Bitmap bitmap) {
        return new ArrayList<>();
    }
}
