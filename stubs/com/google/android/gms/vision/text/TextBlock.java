/* Stand-in for Google Mobile Vision (no registry here serves it): the camera sees the file camera.text names. */
package com.google.android.gms.vision.text;

public class TextBlock {
    private final String value;

    TextBlock(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
