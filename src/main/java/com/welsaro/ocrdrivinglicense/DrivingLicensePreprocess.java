/*
 * Static bridge to the native preprocessing library: findContour processes a frame, and the other
 * getters report its error, output size, portrait and side afterwards.
 */
package com.welsaro.ocrdrivinglicense;

public class DrivingLicensePreprocess {

    public static native int[] findContour(int[] data, int width, int height, int rectWidth, int rectHeight);

    public static native int getLastError();

    public static native int getWidth();

    public static native int getHeight();

    public static native int[] getPortrait();

    public static native int getPortraitWidth();

    public static native int getPortraitHeight();

    public static native int getSide();

    static {
        System.loadLibrary("drivinglicensepreprocess-1.0");
    }

}
