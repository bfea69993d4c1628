/*
 * Rotates a view around the vertical axis between two angles while shifting it along the depth
 * axis, giving a card-flip effect. On each frame it interpolates the angle and applies the depth
 * shift and rotation to a Camera. It then copies the result into the frame's matrix, pivoting
 * around the given center point.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {

    private final float fromDegrees;

    private final float toDegrees;

    private final float centerX;

    private final float centerY;

    /**
     * This is the largest z offset; whether the view starts or ends at it depends on reverse.
     */
    private final float depth;

    private final boolean reverse;

    private Camera camera;

    public FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depth, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depth = depth;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The camera is created here, so applyTransformation depends on initialize having run
        // first.
        this.camera = new Camera();
        this.camera.setLocation(0f, 0f, 80f);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        final float from = fromDegrees;
        // The angle moves linearly, so going from 0 to 180 at interpolatedTime 0.5 gives 90
        // degrees.
        final float degrees = from + ((toDegrees - from) * interpolatedTime);

        final float centerX = this.centerX;
        final float centerY = this.centerY;
        final Camera camera = this.camera;

        final Matrix matrix = t.getMatrix();

        camera.save();

        // In reverse the view moves from zero depth out to depth. Otherwise it moves from depth
        // back to zero, so depth 300 at time 0.25 gives 225.
        if (reverse) {
            camera.translate(0.0f, 0.0f, (depth * interpolatedTime));
        } else {
            camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
        }

        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        // Saving and restoring keeps this frame's translation and rotation from building up on the
        // camera across frames.
        camera.restore();

        // Moving the center to the origin before the camera matrix and back after it makes the
        // view turn around the given center instead of its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);

    }

}
