// Stand-in for OpenCV's Android org.opencv.android.OpenCVLoader (the Android OpenCV SDK, not
// served): initDebug loads openpnp's desktop OpenCV native library (org.openpnp:opencv).
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        nu.pattern.OpenCV.loadLocally();
        return true;
    }
}
