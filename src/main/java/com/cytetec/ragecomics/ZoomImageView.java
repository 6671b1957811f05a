/*
 * An ImageView that toggles a 2x zoom on double tap, with a half-second scale animation. Zooming
 * in scales about the tapped point. Zooming out scales from 2x back to 1x about the view centre
 * and resets the scale type to FIT_CENTER. Fill-after keeps the final scale showing once the
 * animation ends.
 */
package com.cytetec.ragecomics;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {
	private static final long DURATION = 500;

	protected boolean mZoomed = false;
	/**
	 * The Handler is created on the constructing thread and carries the detector's timing
	 * messages, such as the double-tap timeout.
	 */
	protected GestureDetector mDetector = new GestureDetector(getContext(),
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					Animation anim;

					if (mZoomed) {
						setScaleType(ImageView.ScaleType.FIT_CENTER);
						anim = new ScaleAnimation(2.0f, 1.0f,
								2.0f, 1.0f, 
								Animation.RELATIVE_TO_SELF, 0.5f,
								Animation.RELATIVE_TO_SELF, 0.5f);
					}
					else {
						anim = new ScaleAnimation(1.0f, 2.0f,
								1.0f, 2.0f,
								Animation.ABSOLUTE, e.getX(),
								Animation.ABSOLUTE, e.getY());
					}

					anim.setDuration(DURATION);
					anim.setFillEnabled(true);
					anim.setFillAfter(true);
					startAnimation(anim);
					// The flag is flipped only after the animation starts, so the next double tap
					// reverses the current state.
					mZoomed = !mZoomed;

					return true;
				}
			}, new Handler());

	public ZoomImageView(Context context) {
		super(context);

		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Inverts the detector's answer: events the detector consumes return false and
				// pass on to the view's own handling, and the rest return true and stop here.
				return !mDetector.onTouchEvent(e);
			}
		});
	}
}
