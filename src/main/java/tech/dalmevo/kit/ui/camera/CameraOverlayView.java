package tech.dalmevo.kit.ui.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Translucent GL surface over the camera preview, animating the scanner bar. It sits on top of
 * the window, so the preview shows through wherever the bar is not drawn. onResume and onPause
 * start and stop its GL thread with the camera.
 */
public class CameraOverlayView extends GLSurfaceView {

    public CameraOverlayView(Context context) {
        this(context, null);
    }

    public CameraOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        setRenderer(new CameraOverlayRenderer(context));
    }
}
