package app.forecast;

import app.ads.SettingsStore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import java.util.Locale;

/**
 * One column of a line graph. Each series runs from the midpoint with the previous value, through
 * this value (a dot with its label), to the midpoint with the next value, scaled between min and
 * max. edge -1 leaves out the left half and edge 1 the right half.
 */
public class TemperatureGraphView extends View {

    private final float minValue;
    private final float maxValue;
    /** Per series: {value, previous, next}. */
    private final float[][] series;
    private final int[] colors;
    private final int edge;
    private final int graphWidth;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final int defaultHeight;

    /** Hourly column: one temperature series. */
    public TemperatureGraphView(Context context, float minValue, float maxValue, float value, float previousValue, float nextValue, int edge, int width) {
        this(context, minValue, maxValue, new float[][] {{value, previousValue, nextValue}}, new int[] {0xFFE65100}, edge, width);
    }

    /** Day card: the day's maximum above its minimum. */
    public TemperatureGraphView(Context context, float minValue, float maxValue, float maxTemp, float prevMax, float nextMax, float minTemp, float prevMin, float nextMin, int position, int width) {
        this(context, minValue, maxValue, new float[][] {{maxTemp, prevMax, nextMax}, {minTemp, prevMin, nextMin}}, new int[] {0xFFC62828, 0xFF1565C0}, position, width);
    }

    TemperatureGraphView(Context context, float minValue, float maxValue, float[][] series, int[] colors, int edge, int width) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.series = series;
        this.colors = colors;
        this.edge = edge;
        this.graphWidth = width;
        float density = context.getResources().getDisplayMetrics().density;
        dotRadius = 3 * density;
        defaultHeight = (int) (80 * density);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));
    }

    /** The label drawn by a value, in the user's unit. */
    protected String label(float value) {
        return String.format(Locale.getDefault(), "%d°", Math.round(SettingsStore.getTempValue(getContext(), value)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(graphWidth, widthMeasureSpec), resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float padding = textPaint.getTextSize() + 3 * dotRadius;
        for (int i = 0; i < series.length; i++) {
            float value = series[i][0];
            float y = yFor(value, padding);
            linePaint.setColor(colors[i]);
            textPaint.setColor(colors[i]);
            if (edge > -1)
                canvas.drawLine(0, yFor((series[i][1] + value) / 2, padding), width / 2, y, linePaint);
            if (edge < 1)
                canvas.drawLine(width / 2, y, width, yFor((value + series[i][2]) / 2, padding), linePaint);
            canvas.drawCircle(width / 2, y, dotRadius, linePaint);
            // The first series is labelled above its dot, a second one below.
            float labelY = i == 0 ? y - 2 * dotRadius : y + 2 * dotRadius + textPaint.getTextSize();
            canvas.drawText(label(value), width / 2, labelY, textPaint);
        }
    }

    /** Maps a value to a y between the paddings, max at the top; out-of-range values are clamped. */
    private float yFor(float value, float padding) {
        float range = maxValue - minValue;
        float fraction = range > 0 ? (maxValue - value) / range : 0.5f;
        fraction = Math.max(0, Math.min(1, fraction));
        return padding + fraction * (getHeight() - 2 * padding);
    }
}
