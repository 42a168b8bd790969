// Stand-in for the SlidingMenu library: puts an activity's content view inside a SlidingMenu in the window and forwards the menu calls to it.
package com.slidingmenu.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingActivityHelper {

    private static final String STATE_OPEN = "SlidingActivityHelper.open";
    private static final String STATE_SECONDARY = "SlidingActivityHelper.secondary";

    private final Activity mActivity;
    private SlidingMenu mSlidingMenu;

    public SlidingActivityHelper(Activity activity) {
        mActivity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        mSlidingMenu = new SlidingMenu(mActivity);
    }

    public void onPostCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_OPEN)) {
            if (savedInstanceState.getBoolean(STATE_SECONDARY)) mSlidingMenu.showSecondaryMenu();
            else mSlidingMenu.showMenu();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_OPEN, mSlidingMenu.isMenuShowing());
        outState.putBoolean(STATE_SECONDARY, mSlidingMenu.isSecondaryMenuShowing());
    }

    /**
     * Called right after the activity's setContentView: the content view is moved from the window
     * into the SlidingMenu, which takes its place, so the menus set later are in the window at once.
     */
    public void registerAboveContentView(View view, ViewGroup.LayoutParams layoutParams) {
        ViewGroup window = (ViewGroup) view.getParent();
        if (window != null) window.removeView(view);
        if (mSlidingMenu.getParent() != null) ((ViewGroup) mSlidingMenu.getParent()).removeView(mSlidingMenu);
        mSlidingMenu.setContent(view, layoutParams);
        if (window != null) {
            window.addView(mSlidingMenu, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
        mSlidingMenu.setMenu(view);
    }

    public View findViewById(int id) {
        return mSlidingMenu == null ? null : mSlidingMenu.findViewById(id);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void toggle() {
        if (mSlidingMenu.isMenuShowing()) mSlidingMenu.showContent(true);
        else mSlidingMenu.showMenu();
    }

    public void toggleSecondary() {
        if (mSlidingMenu.isSecondaryMenuShowing()) mSlidingMenu.showContent(true);
        else mSlidingMenu.showSecondaryMenu();
    }

    public void showContent() {
        mSlidingMenu.showContent(true);
    }

    public void showMenu() {
        mSlidingMenu.showMenu();
    }

    public void showSecondaryMenu() {
        mSlidingMenu.showSecondaryMenu();
    }

    public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
        // The menu always slides over the content view only; the window's action bar stays put.
    }

    /** Back closes an open menu; returns true when the key was used. */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.showContent(true);
            return true;
        }
        return false;
    }
}
