/*
 * A view Animation that brings a view in by turning it about the Y axis from -45 to 0 degrees,
 * fading it from transparent to opaque and pulling it from 800 units deep onto the screen plane,
 * while it swings sideways and back. initialize stores the view center, and applyTransformation
 * uses a Camera to build each frame's 3D matrix around that center.
 */
package de.fentaro.gwx4.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import de.fentaro.gwx4.util.FileLogger;

public class TabInAnimation extends Animation {

    private static FileLogger.Logger logger = FileLogger
            .getLogger(TabInAnimation.class.getSimpleName());

    private final float mFromDegrees = -45.0f;
    private final float mToDegrees = 0.0f;
    private final float mDepthZ = 800.0f;

    private final float mFromAlpha = 0.0f;
    private final float mToAlpha = 1.0f;

    private float mCenterX;
    private float mCenterY;
    private Camera mCamera = new Camera();

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // When the view's own size is 0 the parent's size is used instead. The halving is integer
        // division before the float store, so a width of 301 gives a center of 150.
        mCenterX = (width != 0 ? width : parentWidth) / 2;
        mCenterY = (height != 0 ? height : parentHeight) / 2;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        final float fromDegrees = mFromDegrees;
        float degrees = fromDegrees + ((mToDegrees - fromDegrees) * interpolatedTime);

        float alpha = mFromAlpha + ((mToAlpha - mFromAlpha) * interpolatedTime);
        t.setAlpha(alpha);

        final float centerX = mCenterX;
        final float centerY = mCenterY;
        final Camera camera = mCamera;

        final Matrix matrix = t.getMatrix();

        // save and restore keep the shared Camera from accumulating translations and rotations
        // across frames.
        camera.save();
        // The sideways offset rises linearly to 2 × centerX at the midpoint and returns to 0 at
        // the end. With centerX 200: t=0.25 gives 200, t=0.5 gives 400, and t=0.75 gives 200.
        float transX = interpolatedTime < .5f ? (float) centerX * 4f * interpolatedTime : (float) centerX * 4f * (1f - interpolatedTime);
        // Depth starts at 800 and shrinks to 0, so the view appears to approach from behind the
        // screen.
        camera.translate(transX, 0, mDepthZ * (1 - interpolatedTime));
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the origin to the center before applying the camera matrix, then moving it back,
        // makes the rotation and perspective pivot on the view's middle rather than its top-left
        // corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
