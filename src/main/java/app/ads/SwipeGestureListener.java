/*
 * Base class for views that react to horizontal flings and clicks. Every touch event goes to a
 * GestureDetector, whose fling handler compares horizontal distance and speed with a threshold and
 * calls onSwipeLeft or onSwipeRight. Subclasses override those hooks and onClick; by default
 * swipes return true and clicks do nothing.
 */
package app.ads;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeGestureListener implements View.OnTouchListener, View.OnClickListener {
    /**
     * Applied to both the horizontal distance in pixels and velocityX; a value of exactly 30 does
     * not count. Example: a 40 px move to the right at 500 px/s calls onSwipeRight.
     */
    private static final float SWIPE_THRESHOLD = 30.0F;

    private final GestureDetector gestureDetector;

    protected SwipeGestureListener(Context context) {
        this.gestureDetector = new GestureDetector(context, new FlingDetector());
    }

    private final class FlingDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {
            try {
                if (null != motionEvent1 && null != motionEvent2) {
                    float diffX = motionEvent2.getX() - motionEvent1.getX();
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_THRESHOLD) {
                        // Vertical movement is ignored; only the sign of the x distance picks the
                        // direction.
                        if (diffX > 0)
                            return onSwipeRight();
                        return onSwipeLeft();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    public boolean onSwipeLeft() {
        return true;
    }

    public boolean onSwipeRight() {
        return true;
    }

    @Override
    public void onClick(View v) {}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // performClick runs once per gesture, on release.
        if (event.getAction() == MotionEvent.ACTION_UP)
            v.performClick();
        return gestureDetector.onTouchEvent(event);
    }
}
