/*
 * Two constants, BACK and FRONT, for which way a camera faces.
 */
package com.welsaro.ocrdrivinglicense.camera.open;

public enum CameraFacing {
    BACK, FRONT
}
