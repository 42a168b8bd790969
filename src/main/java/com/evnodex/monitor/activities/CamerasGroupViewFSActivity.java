/*
 * Group view variant marked with ACPortraitActivity; it adds no behavior of its own.
 */
package com.evnodex.monitor.activities;

public class CamerasGroupViewFSActivity extends CamerasGroupViewActivity implements ACPortraitActivity {
}
