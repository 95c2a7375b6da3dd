package scl.media.tollwoodWinter2016;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * An animation that animates the bottom margin of a View.
 */
public class BottomMarginAnimation extends Animation {

    private View _targetView;

    private int _originalBottomMargin;

    private int _targetBottomMargin;

    private boolean _wasVisible = false;

    private boolean _hasFinished = false;

    private LinearLayout.LayoutParams _layoutParams;

    /**
     * Constructor.
     *
     * @param view     View to animate the bottom margin of.
     * @param duration Duration of the animation in milliseconds.
     */
    public BottomMarginAnimation(View view, int duration) {
        this.setDuration(duration);
        _targetView = view;

        // Only works if the parent is a LinearLayout. Other layout params throw ClassCastException
        // here.
        _layoutParams =
                (LinearLayout.LayoutParams) view.getLayoutParams();

        // Read before the view is forced visible below. A view that was visible ends GONE, so the
        // same call both shows and hides.
        _wasVisible = view.getVisibility() == View.VISIBLE;
        _originalBottomMargin = _layoutParams.bottomMargin;
        // Toggles between two states. A margin of 0 goes to minus the height, e.g. 0 to -120 for a
        // 120px view, and any other margin goes back to 0. If the view has not been laid out yet,
        // its height is 0 and nothing moves.
        _targetBottomMargin = _originalBottomMargin == 0 ?
                0 - view.getHeight() : 0;

        // Make the target fully visible
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        // Apply transformation only if we haven't finished
        if(interpolatedTime < 1.0f) {
            // Linear in interpolatedTime. Halfway from 0 to -120 gives -60, and the int cast
            // truncates toward zero.
            _layoutParams.bottomMargin =
                    _originalBottomMargin +
                            (int)((_targetBottomMargin - _originalBottomMargin) * interpolatedTime);

            // Apply changes to the view
            _targetView.requestLayout();
        }
        else if(!_hasFinished) {
            // If we hadn't finished yet apply end state and animation end actions
            _layoutParams.bottomMargin = _targetBottomMargin;

            // Apply changes to the view
            _targetView.requestLayout();

            // Check if we need to hide the target view
            if(_wasVisible)
                _targetView.setVisibility(View.GONE);

            // Further calls at time 1.0 skip the end block, so layout and hiding happen only once.
            _hasFinished = true;
        }
    }
}
