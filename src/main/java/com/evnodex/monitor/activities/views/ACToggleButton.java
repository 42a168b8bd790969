/*
 * A text-less toggle button whose background drawable follows its checked state; each constructor
 * and each setChecked call reselect the on or off drawable.
 */
package com.evnodex.monitor.activities.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.evnodex.monitor.R;

public class ACToggleButton extends ToggleButton {

	public ACToggleButton(Context context) {
		super(context);
		init();
	}
	
	public ACToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ACToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setTextOn("");
		setTextOff("");
		setText("");
		adjustBackground();
	}

	@Override
	public void setChecked(boolean checked) {
		// super runs first so adjustBackground reads the new checked value.
		super.setChecked(checked);
		adjustBackground();
	}
	
	private void adjustBackground() {
		if (isChecked())
			setBackgroundResource(R.drawable.btn_toggle_on);
		else 
			setBackgroundResource(R.drawable.btn_toggle_off);
	}

}
