/*
 * Runs the QR scan flow end to end. An action link from the page makes the main activity start
 * SmartQRActivity for result, and that activity asks the camera for a Bitmap and decodes it. scan
 * builds the scanner from the started intent, answers its camera request, then passes its result
 * back to the main activity, following the same order as real activity results. The tests check
 * JSON and plain-text codes, quotes in text, the returnUrl redirect carrying smartQData, and
 * cancellation.
 */
package com.evlavel.smartq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.evlavel.smartq.qr.SmartQRActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;

import app.config.AppConfig;
import app.config.ResultCode;

/** action=goQR scans a QR code with the camera and hands what it reads to the page. */
public class QrTest extends ShellTest {

    /** The camera's picture of a QR code (LEGACY graphics keep the pixels set here). */
    private static Bitmap qrPicture(String text) throws Exception {
        // Encodes the text into a 240 by 240 matrix that maps one to one onto the bitmap's pixels.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        for (int i = 0; i < pixels.length; i++) {
            // Index i maps to column i % 240 and row i / 240, matching the row-major layout that
            // setPixels reads with stride 240. Set modules become opaque black and the rest opaque
            // white.
            pixels[i] = matrix.get(i % 240, i / 240) ? 0xFF000000 : 0xFFFFFFFF;
        }
        Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        picture.setPixels(pixels, 0, 240, 0, 0, 240, 240);
        return picture;
    }

    /** Runs the scanner the main screen started, with the camera returning the picture. */
    private void scan(Bitmap picture) {
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 101 is what the main activity must use when starting the scanner.
        assertEquals(101, scanner.requestCode);
        Activity qr = Robolectric.buildActivity(SmartQRActivity.class, scanner.intent).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(qr).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A null picture means the user cancelled the camera: the result is RESULT_CANCELED with
        // no data.
        shadowOf(qr).receiveResult(camera.intent, picture == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                picture == null ? null : new Intent().putExtra("data", picture));
        // The scanner's own result code and intent are replayed into the main activity, completing
        // the round trip.
        shadowOf(activity).receiveResult(scanner.intent, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        idle();
    }

    @Test
    public void scannedCodeGoesToThePageAndReturnUrl() throws Exception {
        start();
        link("goQR&returnUrl=" + Uri.encode(AppConfig.baseUrl + "/qr"));
        allow(AppConfig.cameraVideoPermissions);
        scan(qrPicture("{\"userName\":\"kim\"}"));

        assertResult("goQR", ResultCode.SUCCESS.getCode());
        // A code holding JSON is returned to the page parsed, under json.
        assertEquals("kim", result().getJSONObject("json").getString("userName"));
        Uri back = Uri.parse(loaded());
        assertEquals("/qr", back.getPath());
        // With returnUrl set, the page is redirected there, with the same result serialized into
        // smartQData.
        assertEquals("kim", new JSONObject(back.getQueryParameter("smartQData")).getJSONObject("json").getString("userName"));
        // a code naming a user starts biometric login for that user (no saved user here)
        HashMap biometric = ((SmartQApplication) app).userInfoMap;
        // userInfoMap is a raw HashMap, so its values are compared as plain objects.
        assertEquals("goBiometric", biometric.get("action"));
        assertEquals(ResultCode.NOT_EXIST_USER.getCode(), biometric.get("errorCode"));

        link("goQR");
        allow(AppConfig.cameraVideoPermissions);
        scan(qrPicture("https://campus.example/room/7"));
        // Text that is not JSON is returned as it is, under data.
        assertEquals("https://campus.example/room/7", result().getString("data"));
        // quotes in the text reach the page as they are
        link("goQR");
        allow(AppConfig.cameraVideoPermissions);
        scan(qrPicture("Room \"7\" 'B'"));
        assertEquals("Room \"7\" 'B'", result().getString("data"));

        link("goQR&returnUrl=" + Uri.encode(AppConfig.baseUrl + "/qr"));
        allow(AppConfig.cameraVideoPermissions);
        scan(null);
        // A cancelled camera reports CANCEL for goQR.
        assertResult("goQR", ResultCode.CANCEL.getCode());
    }
}
