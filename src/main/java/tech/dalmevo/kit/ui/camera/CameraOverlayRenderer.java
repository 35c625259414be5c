/*
 * Draws the animated scanner bar over the camera preview with OpenGL ES 2.0, resizing its
 * projection whenever the surface changes. onSurfaceChanged sets up the viewport, alpha blending
 * and a frustum matching the surface aspect, then builds a new ScannerBar sized to that frustum.
 * onDrawFrame draws nothing until that first surface change, then combines projection and view
 * into one matrix and hands it to the bar, which advances its animation on each call.
 */
package tech.dalmevo.kit.ui.camera;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tech.dalmevo.kit.ui.opengl.Renderer;

class CameraOverlayRenderer extends Renderer {

    @NonNull private final Context mContext;
    /**
     * MVP matrices: Model, View, Projection
     */
    @NonNull private final float[] mMVPMatrix = new float[16];
    @NonNull private final float[] mProjectionMatrix = new float[16];
    @NonNull private final float[] mViewMatrix = new float[16];

    @Nullable private ScannerBar mScannerBar;

    CameraOverlayRenderer(@NonNull Context context) {
        // Holds the application context rather than the caller's, since the bar is rebuilt from it
        // on every surface change.
        mContext = context.getApplicationContext();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        // Raises the priority of the thread running the GL callbacks so the bar animation keeps
        // pace with the frame rate.
        Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending, needed because ScannerBar fades the bar by changing its alpha.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // For a 1080x1920 surface, ratio is 0.5625, so the frustum spans x from -0.5625 to 0.5625
        // at the near plane, which is 2 units away.
        float ratio = (float) width / height;
        Matrix.frustumM(mProjectionMatrix, 0, -ratio, ratio, -1, 1, 2, 10);

        // 2 * ratio is the frustum width at distance 2; the eye sits exactly 2 units from the
        // origin, so the bar spans the full visible width at z = 0.
        mScannerBar = new ScannerBar(mContext, 2 * ratio);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Until onSurfaceChanged has run, there is no projection and no bar, so the frame is
        // skipped.
        if (mScannerBar == null) {
            return;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Eye at z = -2 looking at the origin with y up, which puts the z = 0 plane on the near
        // clipping plane of the frustum.
        Matrix.setLookAtM(mViewMatrix, 0, 0, 0, -2, 0, 0, 0, 0, 1, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
        mScannerBar.drawScanner(mMVPMatrix);
    }
}
