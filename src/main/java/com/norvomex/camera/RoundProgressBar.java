/*
 * Draws a grey full ring, then a coloured arc from the top clockwise for the share done, then the
 * percent centred as text. The setters and onDraw are synchronized and use postInvalidate, so
 * progress may be set from any thread.
 */
package com.norvomex.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing progress / max, with the percent written in its middle.
 */
public class RoundProgressBar extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private int mMax = 100;
	private int mProgress;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Values below 0 count as 0. */
	public synchronized void setMax(int max) {
		mMax = Math.max(max, 0);
		postInvalidate();
	}

	/** Values below 0 count as 0; more than max fills the ring (the text shows the real share). */
	public synchronized void setProgress(int progress) {
		mProgress = Math.max(progress, 0);
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		float ringWidth = 8 * density;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The stroke is centred on the circle, so half its width is taken off to keep the ring
		// inside the view. In a 100x100 view at density 2, the ring is 16 px wide and the radius
		// is 42.
		float radius = Math.min(cx, cy) - ringWidth / 2f;
		if (radius <= 0) {
			return;
		}
		// The long product avoids int overflow: progress 30000000 times 100 would exceed the int
		// range. A max of 0 shows 0%.
		int percent = mMax > 0 ? (int) ((long) mProgress * 100 / mMax) : 0;

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(ringWidth);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawCircle(cx, cy, radius, mPaint);

		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		mPaint.setColor(percent >= 100 ? Color.RED : Color.rgb(0x33, 0x99, 0xFF));
		// With progress 150 of max 100 the text reads 150%, while the arc stops at 360 degrees and
		// turns red.
		canvas.drawArc(mOval, -90, 360f * Math.min(percent, 100) / 100f, false, mPaint);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(0);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextSize(radius / 2f);
		mPaint.setTextAlign(Paint.Align.CENTER);
		String text = percent + "%";
		// ascent is negative and descent positive, so this shifts the baseline so the text's
		// middle sits at cy.
		float textY = cy - (mPaint.descent() + mPaint.ascent()) / 2f;
		canvas.drawText(text, cx, textY, mPaint);
	}
}
