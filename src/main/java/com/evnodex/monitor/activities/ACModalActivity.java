package com.evnodex.monitor.activities;

import android.view.View;
import android.widget.TextView;

import com.evnodex.monitor.R;

/**
 * Base for modal screens. Clicks are ignored unless a subclass overrides onClick.
 */
public abstract class ACModalActivity extends ACActivity {

	/**
	 * Sets the text of the modal header.
	 *
	 * @deprecated Show modal content as dialog fragments instead.
	 */
	@Deprecated
	protected void setupModalHeader(String headerText) {
		// The layout must contain modal_header_text.
		TextView headerTextView = (TextView)findViewById(R.id.modal_header_text);
		headerTextView.setText(headerText);
	}

	@Override
	public void onClick(View clickedView) {

	}
}
