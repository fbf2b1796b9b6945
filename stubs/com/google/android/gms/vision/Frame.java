/* Stand-in for Google Mobile Vision (no registry here serves it): the camera sees the file camera.text names. */
package com.google.android.gms.vision;

/** One picture from the camera: here, the text it shows. */
public class Frame {
    private final String text;

    public Frame(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
