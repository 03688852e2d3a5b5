/*
 * loadGif stores a movie and resets its start time. Each onDraw then picks a frame from the time
 * elapsed since the first draw, scales the movie to fill the view, and invalidates itself to draw
 * again while the animation should still move. playSetting switches autoplay and looping.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that also plays a GIF handed in as a Movie, scaled to the view.
 */
public class ExImageView extends ImageView {
    private Movie mMovie;
    private long mMovieStart;
    private boolean mAutoPlay = true;
    private boolean mRepeatPlay = true;

    public ExImageView(Context context) {
        super(context);
    }

    public ExImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void playSetting(boolean autoPlay, boolean repeatPlay) {
        mAutoPlay = autoPlay;
        mRepeatPlay = repeatPlay;
    }

    public void loadGif(Movie movie) {
        mMovie = movie;
        mMovieStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A missing or zero-sized movie falls back to normal ImageView drawing, which also avoids
        // dividing by zero in the scale below.
        if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Zero marks "not started", so the clock starts at the first draw after loadGif.
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        int duration = mMovie.duration();
        long elapsed = now - mMovieStart;
        // Without autoplay the first frame stays; without repeat the last one does.
        int time = 0;
        if (mAutoPlay && duration > 0) {
            // For example, duration 1000 and elapsed 2500 give frame 500 with repeat and frame
            // 1000 without.
            time = (int) (mRepeatPlay ? elapsed % duration : Math.min(elapsed, duration));
        }
        mMovie.setTime(time);
        canvas.save();
        // Width and height are scaled separately, so the movie's aspect ratio is not kept.
        canvas.scale((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
        if (mAutoPlay && duration > 0 && (mRepeatPlay || elapsed < duration)) {
            invalidate();
        }
    }
}
