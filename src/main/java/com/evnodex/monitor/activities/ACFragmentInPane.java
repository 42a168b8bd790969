package com.evnodex.monitor.activities;

/**
 * Implemented by fragments that are shown in a pane.  The fragment returns the
 * id of its pane.
 */
public interface ACFragmentInPane {
    /**
     * Each implementing fragment reports a single pane id.
     */
    public int getPane();
}
