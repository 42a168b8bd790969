/*
 * Recorded media pager variant marked with ACPortraitActivity; it adds no behavior of its own.
 */
package com.evnodex.monitor.activities;

public class RecordedMediaPagerFSActivity extends RecordedMediaPagerActivity implements ACPortraitActivity {
}
