/*
 * Plays short view animations: a five-turn spin, a slide-and-fade that returns to its start, and a
 * sine-shaped wobble driven frame by frame from a worker thread. The spin and the slide use the
 * view's property animator, with listeners that run a caller callback at the end and drop it on
 * cancel. The slide chains its return move from its first listener. Failures are logged under
 * logTag.
 */
package app.ads;

import android.animation.Animator;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.lang.ref.WeakReference;

@SuppressWarnings("SameParameterValue")
public abstract class ViewAnimations {

    public interface AnimationEndCallback {
        void onComplete();
    }

    static class RotationEndListener implements Animator.AnimatorListener {
        AnimationEndCallback callback;

        RotationEndListener(AnimationEndCallback cb) {
            callback = cb;
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            try {
                if (callback != null) callback.onComplete();
            } catch (Exception y) {
                AppUtils.logError(y, logTag, "181");
            }
        }

        /**
         * The platform still calls onAnimationEnd after a cancel; clearing the callback first
         * keeps a cancelled spin from reporting completion.
         */
        @Override
        public void onAnimationCancel(Animator animator) {
            try {
                if (callback != null) callback = null;
            } catch (Exception y) {
                AppUtils.logError(y, logTag, "208");
            }
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    }

    /**
     * Spins from 0 to 1800 degrees at a constant rate for loops[0] × 5 ms. Only the first element
     * is read, and its fraction is dropped before multiplying: 400.7 gives 2000 ms. A null or
     * hidden view, or loops[0] of 0, does nothing and the callback never runs. A null or empty
     * array throws before the try.
     */
    public static void spinView(final View view, final double[] loops, final AnimationEndCallback onEnd) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (loops[0] == 0) return;
        try {
            view.setRotation(0);
            float f = 5 * 360f;
            view.animate()
                    .rotation(f)
                    .setInterpolator(new LinearInterpolator())
                    .setDuration((long)loops[0] * 5)
                    .setListener(new RotationEndListener(onEnd));
        } catch (Exception x) {
            try {
                AppUtils.logError(x, logTag,"172");
            } catch (Exception xx) {
                AppUtils.logError(xx, logTag,"177");
            }
        }
    }

    /**
     * Holds the view weakly, so a pending slide does not keep it alive; x is the distance the
     * return slide must undo.
     */
    static class FadeOutListener implements Animator.AnimatorListener {
        WeakReference<View> viewRef;
        int x;
        AnimationEndCallback endCallback, finishCallback;

        FadeOutListener(WeakReference<View> v, int pX, AnimationEndCallback end, AnimationEndCallback finish) {
            viewRef = v;
            x = pX;
            endCallback = end;
            finishCallback = finish;
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            try {
                if (endCallback != null) endCallback.onComplete();
            } catch (Exception y) {
                AppUtils.logError(y, logTag, "164");
            }

            View v;
            try {
                v = viewRef.get();
                if (v == null) return;
                // slide back and fade in
                v.animate().cancel();
                // translationXBy(-x) undoes the outbound move, so the view ends where it began at
                // full alpha, and finishCallback runs after that.
                v.animate().alpha(1).translationXBy(-x).setInterpolator(new DecelerateInterpolator())
                        .setDuration(1_200).setListener(new CallbackAnimatorListener(finishCallback));
            } catch (Exception y) {
                AppUtils.logError(y, logTag, "118");
            }
        }

        /**
         * After the fields are cleared, the end event that follows a cancel runs neither callback
         * and starts no return slide.
         */
        @Override
        public void onAnimationCancel(Animator animator) {
            try {
                viewRef = null;
                x = 0;
                endCallback = null;
                finishCallback = null;
            } catch (Exception y) {
                AppUtils.logError(y, logTag, "162");
            }
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    }

    static class CallbackAnimatorListener implements Animator.AnimatorListener {
        AnimationEndCallback callback;

        CallbackAnimatorListener(AnimationEndCallback cb) {
            callback = cb;
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            try {
                if (callback != null) callback.onComplete();
            } catch (Exception y) {
                AppUtils.logError(y, logTag, "112");
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            try {
                if (callback != null) callback = null;
            } catch (Exception y) {
                AppUtils.logError(y, logTag, "194");
            }
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    }

    // slides and fades the view by x, then back again; an x of 0 does nothing
    public static void fadeAndSlideView(final View view, final int x, final AnimationEndCallback endCallback, final AnimationEndCallback finishCallback) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (x == 0) return;
        try {
            // Cancelling a running slide clears that slide's callbacks, so only the newest call's
            // callbacks fire.
            view.animate().cancel();
            // Over 1200 ms the view accelerates x pixels sideways while fading to 30 percent
            // alpha, then the listener slides it back. Example: x = 100 moves it right 100 and
            // back left 100, 2400 ms in all.
            view.animate().alpha(0.3f).translationXBy(x).setInterpolator(new AccelerateInterpolator())
                    .setDuration(1_200).setListener(new FadeOutListener(new WeakReference<>(view), x, endCallback, finishCallback));
        } catch (Exception x1) {
            try {
                AppUtils.logError(x1, logTag, "131");
            } catch (Exception x2) {
                AppUtils.logError(x2, logTag, "137");
            }
        }
    }

    private static void applyWobbleFrame(final View view, int nextVal) {
        // The peak value of 20 gives 60 degrees of rotation and 20 pixels of padding on each side.
        view.setRotation(nextVal * 3);
        view.setPadding(nextVal, nextVal, nextVal, nextVal);
    }

    private static void resetWobble(final View view) {
        view.setRotation(0);
        view.setPadding(0, 0, 0, 0);
    }

    private static void wobbleView(final View view) {
        if (view == null) return;
        for (int n = 0; n <= 20; n++) { // steps
            try {
                // nextVal follows half a sine wave over 21 steps: 0 at n = 0, 14 at n = 5, 20 at n
                // = 10 and 0 again at n = 20, so the view ends upright. With a 20 ms sleep per
                // step the wobble takes about 420 ms.
                final int nextVal = (int) ( 20 * Math.sin( (Math.PI * n) / 20 ) );
                AppUtils.runBackgroundThenUiForView(view, null, () -> applyWobbleFrame(view, nextVal));
                SystemClock.sleep(20); // speed of animation
            } catch (Exception x) {
                Log.e(logTag, "AP31 " + x.getMessage());
                // A failed frame resets rotation and padding and ends the loop, so the view is not
                // left tilted.
                AppUtils.runBackgroundThenUiForView(view, null, () -> resetWobble(view));
                break;
            }
        }
    }

    public static void startWobble(final View view) {
        // The loop sleeps, so it runs as the background step on a new thread, and each frame is
        // handed to the UI thread separately.
        AppUtils.runBackgroundThenUiForView(view, () -> wobbleView(view), null);
    }

    /**
     * Log tag shared by the listeners and animations in this class.
     */
    public static String logTag = "AppCodeAP";
}
