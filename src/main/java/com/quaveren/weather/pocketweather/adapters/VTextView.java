/*
 * TextView that draws its text along a straight path, vertically for directions 0 and 1 and
 * horizontally for 2 and 3. setText and onMeasure refresh the cached text bounds. onMeasure swaps
 * the axes for the vertical directions, and onDraw centres the path with the same bounds. The
 * constructor and overridden methods catch and print exceptions rather than propagating them.
 */
package com.quaveren.weather.pocketweather.adapters;

import attrs.StyleableIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Arrays;

public class VTextView extends AppCompatTextView {

	/**
	 * Taken from attribute index 0 of the VTextView styleable, default 0; onDraw and onMeasure
	 * handle only 0 to 3.
	 */
	private int direction;
	private final Path textPath = new Path();
	/**
	 * Text bounds from Paint.getTextBounds: width runs along the text, height across it. The 30 by
	 * 200 starting rect stands until bounds are computed.
	 */
	private Rect textBounds = new Rect(0, 0, 30, 200);

	public VTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			final TypedArray array = context.obtainStyledAttributes(attrs, StyleableIds.VTextView);
			direction = array.getInt(0, 0);
			array.recycle();
			requestLayout();
			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		try {
			// Rebuilt on every draw from the current size and bounds, so it is reset first to keep
			// earlier segments from piling up.
			textPath.reset();
			canvas.save();
			if (direction == 0) {
				// Direction 0 runs top to bottom at a fixed x. Example: view 50 by 300 with bounds
				// 200 wide and 30 tall gives x = (50 - 30) >> 1 = 10, and y goes from (300 - 200)
				// >> 1 = 50 to (300 + 200) >> 1 = 250.
				int xStart = (getWidth() - textBounds.height()) >> 1;
				int yStart = (getHeight() - textBounds.width()) >> 1;
				int xEnd = (getWidth() - textBounds.height()) >> 1;
				int yEnd = (getHeight() + textBounds.width()) >> 1;
				textPath.moveTo(xStart, yStart);
				textPath.lineTo(xEnd, yEnd);
			} else if (direction == 1) {
				int xStart = (getWidth() + textBounds.height()) >> 1;
				int yStart = (getHeight() + textBounds.width()) >> 1;
				int xEnd = (getWidth() + textBounds.height()) >> 1;
				int yEnd = (getHeight() - textBounds.width()) >> 1;
				textPath.moveTo(xStart, yStart);
				textPath.lineTo(xEnd, yEnd);
			} else if (direction == 2) {
				// Direction 2 runs left to right along y = (height + textHeight) / 2; direction 3
				// runs right to left along y = (height - textHeight) / 2.
				int xStart = (getWidth() - textBounds.width()) >> 1;
				int yStart = (getHeight() + textBounds.height()) >> 1;
				int xEnd = (getWidth() + textBounds.width()) >> 1;
				int yEnd = (getHeight() + textBounds.height()) >> 1;
				textPath.moveTo(xStart, yStart);
				textPath.lineTo(xEnd, yEnd);
			} else if (direction == 3) {
				int xStart = (getWidth() + textBounds.width()) >> 1;
				int yStart = (getHeight() - textBounds.height()) >> 1;
				int xEnd = (getWidth() - textBounds.width()) >> 1;
				int yEnd = (getHeight() - textBounds.height()) >> 1;
				textPath.moveTo(xStart, yStart);
				textPath.lineTo(xEnd, yEnd);
			}
			// super.onDraw is not called, so the paint takes the current text colour here.
			getPaint().setColor(getCurrentTextColor());
			canvas.drawTextOnPath(getText().toString(), textPath, 0, 0, getPaint());
			canvas.restore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Size along the text is the bounds width plus left and right padding, capped by an AT_MOST
	 * limit. Example: width 200, padding 8 + 8 and AT_MOST 150 give min(216, 150) = 150; EXACTLY
	 * returns the spec size unchanged.
	 */
	private int measureWidth(final int measureSpec) {
		final int specMode = View.MeasureSpec.getMode(measureSpec);
		final int specSize = View.MeasureSpec.getSize(measureSpec);
		switch (specMode) {
		case View.MeasureSpec.UNSPECIFIED: {
			return textBounds.width() + getPaddingLeft() + getPaddingRight();
		}
		case View.MeasureSpec.AT_MOST: {
			return Math.min(textBounds.width() + getPaddingLeft() + getPaddingRight(), specSize);
		}
		case View.MeasureSpec.EXACTLY: {
			return specSize;
		}
		}
		return specSize;
	}

	private int measureHeight(final int measureSpec) {
		final int specMode = View.MeasureSpec.getMode(measureSpec);
		final int specSize = View.MeasureSpec.getSize(measureSpec);
		switch (specMode) {
		case View.MeasureSpec.UNSPECIFIED: {
			return textBounds.height() + getPaddingTop() + getPaddingBottom();
		}
		case View.MeasureSpec.AT_MOST: {
			return Math.min(textBounds.height() + getPaddingTop() + getPaddingBottom(), specSize);
		}
		case View.MeasureSpec.EXACTLY: {
			return specSize;
		}
		}
		return specSize;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		try {
			CharSequence text = getText();
			String newText = text == null ? "" : text.toString();
			int length = text == null ? 0 : getText().length();
			Paint textPaint = getPaint();

			if (textPaint != null) {
				try {
				textPaint.getTextBounds(newText, 0, length, textBounds);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (direction == 0 || direction == 1) {
				// Vertical directions swap axes: the measured width comes from the text height and
				// the measured height from the text length.
				setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
			} else if (direction == 2 || direction == 3) {
				setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		// super runs first so that getText returns the new text before its bounds are measured
		// into a fresh Rect.
		super.setText(text, type);
		try {
			Paint textPaint = getPaint();
			CharSequence currentText = getText();
			String newText = currentText == null ? "" : currentText.toString();
			int length = currentText == null ? 0 : getText().length();
			Rect newBounds = new Rect();
			if (textPaint != null) {
				try {
					textPaint.getTextBounds(newText, 0, length, newBounds);
				} catch (Exception e) {
					e.printStackTrace();
				}
				textBounds = newBounds;
				this.invalidate();
				this.forceLayout();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("quaveRenCodeVTV", "VTV116 " + e.getMessage()+ " " + Arrays.toString(e.getStackTrace()));
		}
	}
	
}
