/*
 * Reads a card number from a bitmap. Builder loads an object detector and a digit classifier once.
 * Each scan call runs a background Task that crops every detected NUMBER region, classifies its
 * digits, and keeps the first string that passes the checks. The wrapping listener in scan logs
 * the elapsed time before passing the number and all detections to the caller's listener.
 */
package com.ixnolin.cardscanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.ixnolin.cardscanner.models.Digit;
import com.ixnolin.cardscanner.models.Recognition;
import com.ixnolin.cardscanner.models.RecognitionType;
import com.ixnolin.cardscanner.tflite.DigitsClassifier;
import com.ixnolin.cardscanner.tflite.TensorflowObjectDetectionAPI;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public final class CardScannerUnit {

    private static String TAG = "com.ixnolin.cardscanner.CardScannerUnit";

    private TensorflowObjectDetectionAPI objectDetection;
    private DigitsClassifier cardNumberClassifier;
    private String[] banksIIN;
    private long startTime;

    private CardScannerUnit() {
    }

    /**
     * startTime is set here and read in the wrapping listener, so the logged time covers
     * detection, classification and the hand-off to the main thread. The timing line is logged
     * only when at least one detection exists.
     */
    public void scan(Bitmap bitmap, final Listener listener) {
        startTime = new Date().getTime();
        new Task(objectDetection, cardNumberClassifier, new Listener() {
            @Override
            public void onScanCompleted(String cardNumber, List<Recognition> recognitions) {
                if (recognitions.size() > 0)
                    Log.d(TAG, "Card scanner took: " + (new Date().getTime() - startTime) + "ms: " + recognitions.get(0).toString());
                listener.onScanCompleted(cardNumber, recognitions);
            }
        }, banksIIN).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
    }

    /**
     * Holds its own references to the shared models, so each scan runs on the thread pool
     * independently of the unit's later state.
     */
    private static class Task extends AsyncTask<Bitmap, Void, Object[]> {
        private TensorflowObjectDetectionAPI objectDetection;
        private DigitsClassifier cardNumberClassifier;
        private Listener listener;
        private String[] banksIIN;

        Task(TensorflowObjectDetectionAPI objectDetection, DigitsClassifier cardNumberClassifier, Listener listener, String[] banksIIN) {
            this.objectDetection = objectDetection;
            this.cardNumberClassifier = cardNumberClassifier;
            this.listener = listener;
            this.banksIIN = banksIIN;
        }

        @Override
        protected Object[] doInBackground(Bitmap[] bitmaps) {
            // Detection runs on the full frame, and each region's location is then cut from that
            // same bitmap.
            List<Recognition> recognitions = objectDetection.recognizeImage(bitmaps[0]);
            StringBuilder cardNumber = new StringBuilder();
            for (Recognition recognition : recognitions) {
                if (recognition.getType() != RecognitionType.NUMBER)
                    continue;
                // The float bounds are truncated to int, so a region at left 10.7 and right 50.2
                // starts at x 10 and is 40 pixels wide.
                Bitmap srcBitmap = Bitmap.createBitmap(bitmaps[0], (int) recognition.getLocation().left, (int) recognition.getLocation().top, (int) (recognition.getLocation().right - recognition.getLocation().left), (int) (recognition.getLocation().bottom - recognition.getLocation().top));
                // Every crop is stretched to 580 by 80 without filtering, whatever its aspect
                // ratio.
                Bitmap dstBitmap = Bitmap.createScaledBitmap(srcBitmap, 580, 80, false);

                // The first entry of each inner list is appended in order, one character per list.
                List<List<Digit>> result = cardNumberClassifier.recognizeImage(dstBitmap);
                for (List<Digit> digits : result) {
                    cardNumber.append(digits.get(0).getValue());
                }
                // A number failing Luhn, or whose IIN is absent from a non-null list, is dropped;
                // the IIN check is skipped when banksIIN is null. The first valid number is kept.
                if (!validateLuhn(cardNumber.toString()) || (banksIIN != null && !validateIIN(cardNumber.toString())))
                    cardNumber = new StringBuilder();
                else
                    break;
            }
            // Index 0 holds a string that is either empty or has passed the checks, because a
            // failed attempt is cleared before the next region. Index 1 holds every detection,
            // NUMBER or not.
            return new Object[]{cardNumber.toString(), recognitions};
        }

        @Override
        protected void onPostExecute(Object[] results) {
            // Runs on the main thread, so the listener may touch UI.
            listener.onScanCompleted((String) results[0], (List<Recognition>) results[1]);
        }

        //IIN stands for Issuer Identification Number
        private boolean validateIIN(String cardNumber) {
            // Compares the first six characters exactly against each entry, so list entries must
            // be six-character strings to ever match.
            String iin = cardNumber.substring(0, 6);
            for (String validIIN : banksIIN)
                if (validIIN.equals(iin))
                    return true;
            return false;
        }

        /**
         * Walks from the rightmost digit and doubles every second one. A doubled digit's tens and
         * ones are both added, so 7 doubles to 14 and adds 1 + 4 = 5. For "4242" the sum is 2 + 8
         * + 2 + 8 = 20, which passes.
         */
        private static boolean validateLuhn(String cardNumber) {
            int len = cardNumber.length();
            int oddOrEven = 0;
            int sum = 0;
            for (int i = len - 1; i >= 0; i--) {
                int digit = cardNumber.charAt(i) - '0';
                if (oddOrEven != 0) {
                    digit *= 2;
                }
                // Sum the digits
                sum += digit / 10;
                sum += digit % 10;
                // changing 0 to 1 or 1 to 0
                oddOrEven ^= 1;
            }
            return sum % 10 == 0;
        }
    }

    public interface Listener {
        void onScanCompleted(String cardNumber, List<Recognition> recognitions);
    }

    public static class Builder {
        private Context context;
        private String[] banksIIN;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder banksIIN(String[] banksIIN) {
            this.banksIIN = banksIIN;
            return this;
        }

        /**
         * Both models are built before the unit is returned, and an IOException from either is
         * rethrown as CardScannerException.
         */
        public CardScannerUnit build() throws CardScannerException {
            try {
                CardScannerUnit cardScannerUnit = new CardScannerUnit();
                cardScannerUnit.objectDetection = new TensorflowObjectDetectionAPI(context);
                cardScannerUnit.cardNumberClassifier = new DigitsClassifier(context, 16);
                cardScannerUnit.banksIIN = banksIIN;
                return cardScannerUnit;
            } catch (IOException e) {
                throw new CardScannerException(e);
            }
        }
    }
}
