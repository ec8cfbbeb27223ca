/*
 * A view Animation that sends a view out by turning it about the Y axis from 0 to 45 degrees,
 * fading it from opaque to transparent and pushing it up to 800 units deep, while it swings
 * sideways and back in the opposite direction to the entry animation. initialize records the view
 * center and logs the sizes it receives. applyTransformation builds each frame's 3D matrix with a
 * Camera around that center.
 */
package de.fentaro.gwx4.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import de.fentaro.gwx4.util.FileLogger;

public class TabOutAnimation extends Animation {

    private static FileLogger.Logger logger = FileLogger
            .getLogger(TabOutAnimation.class.getSimpleName());

    private final float mFromDegrees = 0.0f;
    private final float mToDegrees = 45.0f;
    private final float mDepthZ = 800.0f;

    private final float mFromAlpha = 1.0f;
    private final float mToAlpha = 0.0f;

    private float mCenterX;
    private float mCenterY;
    private Camera mCamera = new Camera();

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

        logger.d("initialize width:" + width + " height:" + height + " parentWidth:" + parentWidth + " parentHeight:" + parentHeight);

        // Falls back to the parent's size when the view reports 0. The integer halving means a
        // width of 301 gives a center of 150.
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

        // save and restore keep the reused Camera's state from carrying over between frames.
        camera.save();
        // The offset is negative, so the view swings left. It peaks at -2 × centerX at the
        // midpoint and is back at 0 at the end. With centerX 200, t=0.75 gives -200.
        float transX = interpolatedTime < .5f ? -(float) centerX * 4f * interpolatedTime : -(float) centerX * 4f * (1f - interpolatedTime);
        // Depth grows linearly from 0 to 800, the reverse of the entry animation, so the view
        // recedes as it fades.
        camera.translate(transX, 0, mDepthZ * (interpolatedTime));
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();


        // Shifting the pivot to the center before applying the matrix, and back afterwards, keeps
        // the rotation centred on the view.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

}
