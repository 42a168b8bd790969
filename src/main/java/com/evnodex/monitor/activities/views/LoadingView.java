/*
 * Three-dot loading indicator that lights one dot at a time. Once the layout is inflated, a task
 * posted to a Handler sets one of three child image views to the blue dot and the others to grey,
 * advances the step and reposts itself every 200 ms. The cycle runs 0, 1, 2, 0 and stops when the
 * view is detached and the handler's queue is cleared.
 */
package com.evnodex.monitor.activities.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evnodex.monitor.R;

public class LoadingView extends LinearLayout {

	public LoadingView(Context context) {
		super(context);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The Handler is bound to the looper of the thread that builds the view; animState is the
	 * index of the dot to light on the next step.
	 */
	Handler handler = new Handler();
	int animState = 0;
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs after inflation so findViewById can find the three dot children.
		anim();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The loading screen that showed the view is gone, so the steps end with it.
		handler.removeCallbacksAndMessages(null);
	}
	
	private void anim() {
		
		// The dots are looked up once and captured by the repeating task.
		final ImageView[] imageViews = new ImageView[] {
			(ImageView) findViewById(R.id.imageView1),
			(ImageView) findViewById(R.id.imageView2),
			(ImageView) findViewById(R.id.imageView3)
		};
		
		final int[] images = new int[] { R.drawable.loading_dot_blue, R.drawable.loading_dot_grey };
		
		handler.post(new Runnable(){

			@Override
			public void run() {
				switch (animState) {
				
					case 0:
						imageViews[0].setBackgroundResource(images[0]);
						imageViews[1].setBackgroundResource(images[1]);
						imageViews[2].setBackgroundResource(images[1]);
						break;
						
					case 1:
						imageViews[0].setBackgroundResource(images[1]);
						imageViews[1].setBackgroundResource(images[0]);
						imageViews[2].setBackgroundResource(images[1]);
						break;
						
					case 2:
						imageViews[0].setBackgroundResource(images[1]);
						imageViews[1].setBackgroundResource(images[1]);
						imageViews[2].setBackgroundResource(images[0]);
						break;
	
				}
				// The modulo keeps the step in 0..2: after 2 it wraps back to 0.
				animState = (animState +1 ) % 3;
				
				// Reposts itself on the same handler, which sets the 200 ms step, until the view is
				// detached.
				handler.postDelayed(this, 200);
			}
			
		});
		
	}
}
