/*
 * Decodes a GIF from a raw resource into a Movie and, on every onDraw, draws the frame for the
 * current playback position. While it is not paused, each draw invalidates again, so drawing
 * repeats. mStart and mPausedTime form the playback clock: mPausedTime is the position within the
 * movie, and resuming moves mStart back by it. The view starts paused, showing the frame at 0,
 * until setPaused(false).
 */
package com.belnevel.root;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Plays a GIF resource in a loop, scaled to fit the view and centred.
 */
public class GifView extends View {

	private Movie mMovie;
	private long mStart;
	private int mPausedTime;
	private boolean mPaused = true;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Movie draws on a software canvas only.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Loads the GIF of resource id; the view stays empty when it cannot be decoded.
	 */
	public void setMovieResource(int id) {
		mMovie = null;
		try {
			InputStream in = getResources().openRawResource(id);
			mMovie = Movie.decodeStream(in);
			in.close();
		} catch (Exception e) {
			mMovie = null;
		} catch (LinkageError e) {
			// no GIF decoder on this platform
			mMovie = null;
		}
		// A zero mStart means the clock restarts on the next unpaused draw.
		mStart = 0;
		mPausedTime = 0;
		requestLayout();
		invalidate();
	}

	public void setPaused(boolean paused) {
		if (mPaused == paused) {
			return;
		}
		mPaused = paused;
		if (!paused) {
			// go on from the frame shown while paused
			mStart = SystemClock.uptimeMillis() - mPausedTime;
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = 0;
		int h = 0;
		if (mMovie != null) {
			w = Math.max(mMovie.width(), 0);
			h = Math.max(mMovie.height(), 0);
		}
		w = Math.max(w + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
		h = Math.max(h + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMovie == null) {
			return;
		}
		try {
			if (!mPaused) {
				long now = SystemClock.uptimeMillis();
				if (mStart == 0) {
					mStart = now;
				}
				int duration = mMovie.duration();
				if (duration <= 0) {
					// Keeps the modulo below from dividing by zero when the movie reports no
					// duration.
					duration = 1000;
				}
				// With duration 2000 and 4500 ms since mStart, the position is 500.
				mPausedTime = (int) ((now - mStart) % duration);
			}
			mMovie.setTime(mPausedTime);
			drawMovie(canvas);
		} catch (RuntimeException e) {
			return;
		} catch (LinkageError e) {
			return;
		}
		if (!mPaused) {
			// Only a playing view schedules the next frame; a paused one redraws only when
			// invalidated elsewhere.
			invalidate();
		}
	}

	private void drawMovie(Canvas canvas) {
		int mw = mMovie.width();
		int mh = mMovie.height();
		int vw = getWidth() - getPaddingLeft() - getPaddingRight();
		int vh = getHeight() - getPaddingTop() - getPaddingBottom();
		if (mw <= 0 || mh <= 0 || vw <= 0 || vh <= 0) {
			return;
		}
		// For a 100x50 movie in a 300x300 content area, scale is min(3, 6) = 3, the movie covers
		// 300x150, and the y offset is (300 - 150) / 2 = 75 plus top padding.
		float scale = Math.min((float) vw / mw, (float) vh / mh);
		canvas.save();
		canvas.translate(getPaddingLeft() + (vw - mw * scale) / 2f,
				getPaddingTop() + (vh - mh * scale) / 2f);
		canvas.scale(scale, scale);
		mMovie.draw(canvas, 0, 0);
		canvas.restore();
	}
}
