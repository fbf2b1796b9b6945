/* Stand-in for Google Mobile Vision (no registry here serves it): the camera sees the file camera.text names. */
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class CameraSource {
    private final Detector<?> detector;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /** Hands the camera text file to the detector as one frame; no file, no frame. */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        String path = System.getProperty("camera.text");
        if (path == null || !new File(path).isFile()) {
            return this;
        }
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line).append('\n');
            }
        }
        detector.receiveFrame(new Frame(text.toString()));
        return this;
    }

    public void release() {
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
