/*
 * Draws a fixed translucent oval and an icon that moves along a circular arc inside a custom view.
 * The constructor reads sizes from dimension resources, sets the oval's bounds once and places the
 * icon. setDistance later moves the icon by updating the shared fraction, recomputing the icon's
 * bounds and invalidating. onDraw paints the oval first and the icon over it.
 */
package app.locationpicker;

import com.quaveren.weather.pocketweather.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;

public class ArcDotView extends View {

    private ShapeDrawable dotDrawable = null;

    private Drawable icon;

    private int dotWidth;

    private int dotHeight;

    private int imageSize;

    /**
     * Position along the arc, kept within the clamp applied in setDistance; it is 0.0 until the
     * first call.
     */
    private double fraction = 0.0;

    public ArcDotView(Context context, int imageId) {
        super(context);

        int dotBackgroundWidth = context.getResources().getDimensionPixelSize(R.dimen.arc_width);
        int dotBackgroundHeight = context.getResources().getDimensionPixelSize(R.dimen.arc_height);
        dotWidth = context.getResources().getDimensionPixelSize(R.dimen.dot_diameter);
        dotHeight = context.getResources().getDimensionPixelSize(R.dimen.dot_diameter);
        imageSize = context.getResources().getDimensionPixelOffset(R.dimen.image_diameter);

        // Centres the oval horizontally within the arc width, e.g. width 300 and diameter 100 give
        // an offset of 100 and horizontal bounds 100 to 200.
        int offsetHorizontal = (dotBackgroundWidth - dotWidth)/2;

        dotDrawable = new ShapeDrawable(new OvalShape());
        // Vertically the oval straddles the arc's bottom edge, half above it and half below.
        dotDrawable.setBounds(offsetHorizontal, dotBackgroundHeight-(dotHeight/2), dotWidth + offsetHorizontal, dotBackgroundHeight+(dotHeight/2));
        dotDrawable.getPaint().setColor(0x77E0E0E0);
        dotDrawable.getPaint().setStrokeWidth(2.0f);

        icon = context.getResources().getDrawable(imageId);

        updatePosition();
    }

    // Places the icon on a circular arc according to the current fraction.
    private void updatePosition(){
        double xRadiusPosition = fraction * dotWidth;
        // With r = dotHeight/2, y traces the upper half of a circle of diameter dotHeight centred
        // at (r, r). Width and height come from the same dimension, so x stays within the diameter
        // and the square root stays real. For diameter 100 and fraction 0.5, x = 50 and y = 0, the
        // top; near fraction 0, x ≈ 0 and y ≈ 50.
        double yRadiusPosition = dotHeight/2.0 - Math.sqrt(Math.pow(dotHeight/2.0, 2) - Math.pow((xRadiusPosition - dotHeight/2.0), 2));
        // The icon's top-left corner sits on the arc point, and its square of imageSize extends
        // right and down from there.
        icon.setBounds((int)(Math.round(xRadiusPosition)), (int)(Math.round(yRadiusPosition)), (int)(Math.round(xRadiusPosition + imageSize)), (int)(Math.round(yRadiusPosition + imageSize)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dotDrawable != null) {
            dotDrawable.draw(canvas);
        }
        icon.draw(canvas);
    }

    public void setDistance(double distance) {
        // Clamps the input to just inside 0 and 1 before moving the icon; invalidate then
        // schedules a redraw.
        this.fraction = Math.max(0.000001f, Math.min(0.99999898672103880, distance));
        updatePosition();
        invalidate();
    }
}
