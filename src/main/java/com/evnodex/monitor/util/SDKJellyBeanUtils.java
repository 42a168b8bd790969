/*
 * On API 16 and later, where SDKUtils picks this class, global layout listeners are removed with
 * removeOnGlobalLayoutListener.
 */
package com.evnodex.monitor.util;

import android.annotation.TargetApi;
import android.view.ViewTreeObserver;

@TargetApi(16)
public class SDKJellyBeanUtils extends SDKHoneycombUtils {

	@Override
	protected void _removeOnGlobalLayoutListener(ViewTreeObserver viewTreeObserver, ViewTreeObserver.OnGlobalLayoutListener listener) {
		viewTreeObserver.removeOnGlobalLayoutListener(listener);
	}

}
