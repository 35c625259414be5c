/*
 * Animates a textured horizontal bar that sweeps vertically across the GL view, driven one step
 * per drawScanner call. Each sweep lasts 150 frames; then the direction flips and the texture
 * buffer is reloaded with the new direction flag. The bar's alpha is 1 near the centre and fades
 * toward the ends of its travel. Calls must come from the thread that owns the GL context, such as
 * CameraOverlayRenderer's draw callback.
 */
package tech.dalmevo.kit.ui.camera;

import android.content.Context;
import android.support.annotation.NonNull;

import tech.dalmevo.kit.R;
import tech.dalmevo.kit.ui.opengl.BitmapTexture;

class ScannerBar {

    /**
     * Number of drawScanner calls per one-way sweep.
     */
    private static final int ANIMATION_DURATION_FRAMES = 150;

    private static final float FADE_IN_OFFSET = 0.5f;
    private static final float BAR_HEIGHT = FADE_IN_OFFSET;
    /**
     * Half the vertical travel in GL units; the bar moves between -1.5 and 1.5.
     */
    private static final float BAR_TRAVEL = 1.5f;

    @NonNull private final BitmapTexture mBar = new BitmapTexture();
    @NonNull private final BitmapTexture.BitmapTextureHelper mBitmapTextureHelper;

    private int mFrame;
    private boolean mMovingDown;

    ScannerBar(@NonNull Context context, float screenWidth) {
        mBitmapTextureHelper = new BitmapTexture.BitmapTextureHelper(context, screenWidth, BAR_HEIGHT, 0f,
                R.drawable.bar_texture, false);
    }

    /**
     * @return Current scan progress in between 0 and 1.
     */
    private float getScannerProgress() {
        // Runs from 0 up to 149/150 and never reaches 1, because bumpFrame resets at 150.
        return mFrame / (float) ANIMATION_DURATION_FRAMES;
    }

    private void bumpFrame() {
        mFrame++;
        if (mFrame >= ANIMATION_DURATION_FRAMES) {
            mMovingDown = !mMovingDown;
            mBitmapTextureHelper.reloadTextureBuffer(false, mMovingDown);
            mFrame = 0;
        }
    }

    private float getDirectionFactor() {
        return mMovingDown ? -1f : 1f;
    }

    void drawScanner(@NonNull float[] matrix) {
        // translation between -BAR_TRAVEL and BAR_TRAVEL
        final float translateY = getDirectionFactor() * (1.0f - 2 * getScannerProgress()) * -BAR_TRAVEL;
        mBar.setTranslationY(translateY);

        final float distanceToCenter = Math.abs(translateY);
        if (distanceToCenter < FADE_IN_OFFSET) {
            mBar.setAlpha(1f);
        } else {
            // Linear fade from 1 at distance 0.5 to 0 at distance 1.5: at distance 1.0, alpha is 1
            // - 0.5 / 1.0 = 0.5.
            mBar.setAlpha(1.f - (distanceToCenter - FADE_IN_OFFSET) / (BAR_TRAVEL - FADE_IN_OFFSET));
        }

        mBitmapTextureHelper.preDraw();
        mBitmapTextureHelper.render(mBar, matrix);
        mBitmapTextureHelper.postDraw();

        // The frame counter advances after drawing, so the first call draws frame 0.
        bumpFrame();
    }
}
