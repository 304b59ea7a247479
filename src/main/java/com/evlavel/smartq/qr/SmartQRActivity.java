/*
 * Launches the camera once and takes the small picture the camera app returns in the result. It
 * converts the picture's pixels to luminance for ZXing and tries every format MultiFormatReader
 * supports; the outcome becomes the activity result.
 */
package com.evlavel.smartq.qr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * Takes a picture with the camera app and reads the QR code in it. Finishes with RESULT_OK and
 * the decoded text in extra "result", or RESULT_CANCELED when there is no picture or no code.
 */
public class SmartQRActivity extends Activity {
    private static final int CAPTURE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation; after a recreation the pending camera result still arrives,
        // so launching again would open a second camera.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without EXTRA_OUTPUT the camera app returns a thumbnail Bitmap under "data"; a cancel or
        // a missing intent gives no picture.
        Bitmap picture = (resultCode == RESULT_OK && data != null) ? data.getParcelableExtra("data") : null;
        String text = picture == null ? null : decode(picture);
        if (text != null) {
            setResult(RESULT_OK, new Intent().putExtra("result", text));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static String decode(Bitmap picture) {
        // One ARGB int per pixel, row by row, with stride equal to the width: a 160 by 120
        // thumbnail gives 19,200 entries.
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels);
        try {
            // decode throws when no code is found; any failure becomes null, which the caller
            // reports as RESULT_CANCELED.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
