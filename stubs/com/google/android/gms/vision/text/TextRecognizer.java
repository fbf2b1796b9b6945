/* Stand-in for Google Mobile Vision (no registry here serves it): the camera sees the file camera.text names. */
package com.google.android.gms.vision.text;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

/** Reads one text block from each non-blank line of the frame. */
public class TextRecognizer extends Detector<TextBlock> {
    @Override
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        for (String line : frame.getText().split("\n")) {
            if (!line.trim().isEmpty()) {
                blocks.append(blocks.size(), new TextBlock(line.trim()));
            }
        }
        return blocks;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
