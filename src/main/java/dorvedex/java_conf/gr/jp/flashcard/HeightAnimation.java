/*
 * Animates a view's height between two pixel values by writing the interpolated height into its
 * layout params on each frame and requesting a new layout.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {
    View view;
    int startHeight;
    int endHeight;

    public HeightAnimation(View view, int startHeight, int endHeight) {
        this.view = view;
        this.startHeight = startHeight;
        this.endHeight = endHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Linear blend: with startHeight 100, endHeight 300 and interpolatedTime 0.25, the height
        // is 100 + 200 × 0.25 = 150.
        params.height = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    /**
     * Returns true because each frame changes the view's size.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
