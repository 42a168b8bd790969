package com.evnodex.monitor.fragments;

/**
 * Specialized interface that indicates a particular fragment will handle back requests.
 *
 */
public interface ACFragmentHandlesBack {

    /**
     * The user has just pressed the back button, what's the current fragment going to do?
     *
     * @return true if fragment handled the back request, or false if the caller is responsible for handling the
     * back request.
     */
    boolean onBackPressed();
}
