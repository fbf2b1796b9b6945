/*
 * Asks for the camera permission, then builds a text recognizer and a camera source; the camera is
 * started from the preview's surfaceCreated callback, which can only run once startCamera has made
 * the preview visible. Each batch of recognized text blocks is filtered for voucher numbers, and
 * the first batch holding any opens ShowVoucherActivity with those texts and finishes this screen.
 * If the permission is refused, a dialog closes the screen. The camera source is released in
 * onDestroy.
 */
package tz.co.wadau.rechargemaster.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.IOException;
import java.util.ArrayList;

import tz.co.wadau.rechargemaster.R;

/**
 * reads the voucher numbers the camera sees
 */
public class ScanVoucherActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches to tell this camera request from any
     * other.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    private SurfaceView cameraPreview;
    /**
     * Null until startCamera runs, so it stays null for good when the camera permission is
     * refused; onDestroy checks for that.
     */
    private CameraSource cameraSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_voucher);

        // The preview stays invisible until the camera is set up, so its surface is created after.
        cameraPreview = findViewById(R.id.camera_preview);
        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Relies on startCamera having set cameraSource before the preview became
                    // visible. An IOException is only logged, which leaves the screen open without
                    // a running camera.
                    cameraSource.start(holder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        // With the permission already granted the camera is set up at once; otherwise setup waits
        // for onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    private void startCamera() {
        TextRecognizer textRecognizer = new TextRecognizer.Builder(this).build();
        // The processor must be set before the CameraSource is built on this recognizer, so that
        // every frame's detections reach it.
        textRecognizer.setProcessor(new Detector.Processor<TextBlock>() {
            @Override
            public void release() {
            }

            // Text blocks of 10 or more digits, once whitespace is removed, are the vouchers.
            @Override
            public void receiveDetections(Detector.Detections<TextBlock> detections) {
                // Frames can keep arriving after finish() was called for an earlier batch;
                // returning here keeps ShowVoucherActivity from being opened a second time.
                if (isFinishing()) {
                    return;
                }
                SparseArray<TextBlock> items = detections.getDetectedItems();
                ArrayList<String> voucherNums = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    String value = items.valueAt(i).getValue();
                    // The check runs on the text with whitespace removed, but the raw text is
                    // kept: "1234 5678 9012" becomes "123456789012", 12 digits, and is added with
                    // its spaces. "12345" has too few digits, and "*104*PIN#" fails because the
                    // whole string must be digits.
                    if (value.replaceAll("\\s", "").matches("\\d{10,}")) {
                        voucherNums.add(value);
                    }
                }
                if (!voucherNums.isEmpty()) {
                    Intent intent = new Intent(ScanVoucherActivity.this, ShowVoucherActivity.class);
                    // The list goes out in detection order, with the original spacing of each
                    // number.
                    intent.putStringArrayListExtra("tz.co.wadau.rechargemaster.VOUCHER_CODES", voucherNums);
                    startActivity(intent);
                    // Finishing keeps Back from returning to the scanner, and it makes
                    // isFinishing() true, which stops later frames at the guard above.
                    finish();
                }
            }
        });
        cameraSource = new CameraSource.Builder(this, textRecognizer).build();
        // Showing the preview lets its surface be created, which fires surfaceCreated and starts
        // the camera source that was just built.
        cameraPreview.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            return;
        }
        // An interrupted request arrives with empty result arrays, and that case is treated as a
        // refusal.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.no_camera_permission)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Closing the screen is the only way out, because the camera can't run
                            // without the permission.
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the permission was never granted, because startCamera never ran.
        if (cameraSource != null) {
            cameraSource.release();
        }
    }
}
