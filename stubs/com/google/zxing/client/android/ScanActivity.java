/*
 * Stand-in for a QR scanner app, which needs a camera (a device). It answers the SCAN intent by
 * decoding, with zxing's core, the image that the intent's data names in place of a camera frame,
 * and returns SCAN_RESULT and SCAN_RESULT_FORMAT; RESULT_CANCELED when the image holds no code.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;

public class ScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        try {
            InputStream in = getContentResolver().openInputStream(getIntent().getData());
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            Result result = new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            Intent data = new Intent();
            data.putExtra("SCAN_RESULT", result.getText());
            data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
            setResult(RESULT_OK, data);
        } catch (Exception e) {
            Log.w("ScanActivity", "No code read: " + e);
        }
        finish();
    }
}
