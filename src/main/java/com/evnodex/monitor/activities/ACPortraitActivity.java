package com.evnodex.monitor.activities;

/**
 * Marker for activities that only work in portrait mode; they get a plain
 * content view without the sliding menu setup.
 */
public interface ACPortraitActivity {
}
