// Stand-in for the SlidingMenu library: a FrameLayout holding the content, a behind (left) menu and a secondary (right) menu, showing one menu at a time over the content, without touch dragging.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    public interface OnScrolledListener {
        void onScrolled(int position, float positionOffset, int positionOffsetPixels);
    }

    private View mContent;
    private View mMenu;
    private View mSecondaryMenu;
    // Dims the content while a menu is open; a tap on it closes the menu.
    private final View mFade;

    private int mMode = LEFT;
    private int mBehindOffset;
    private Drawable mShadow;
    private int mShadowWidth;

    // The menu view now showing (null = content only) and the side it shows on.
    private View mOpen;
    private boolean mOpenRight;

    private OnOpenListener mOpenListener;
    private OnOpenListener mSecondaryOpenListener;
    private OnOpenedListener mOpenedListener;
    private OnClosedListener mClosedListener;
    private OnScrolledListener mScrolledListener;

    public SlidingMenu(Context context) {
        super(context);
        mFade = new View(context);
        mFade.setVisibility(GONE);
        mFade.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent(true);
            }
        });
        addView(mFade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View content, ViewGroup.LayoutParams params) {
        if (mContent != null) removeView(mContent);
        mContent = content;
        addView(content, 0, new LayoutParams(params));
    }

    public void setMenu(View menu) {
        mMenu = replaceMenuView(mMenu, menu);
    }

    public void setSecondaryMenu(int layoutRes) {
        // The activity's inflater, so that a <fragment> in the layout is attached by the FragmentManager.
        View menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        mSecondaryMenu = replaceMenuView(mSecondaryMenu, menu);
    }

    private View replaceMenuView(View old, View menu) {
        if (old != null) {
            if (old == mOpen) showContent(false);
            removeView(old);
        }
        menu.setVisibility(GONE);
        addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return menu;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        if (mode != mMode && mOpen != null) showContent(false);
        mMode = mode;
    }

    // The view shown on the left side: the behind menu, unless the mode has only a right side.
    private View leftView() {
        return mMode == RIGHT ? null : mMenu;
    }

    // The view shown on the right side: the secondary menu; in RIGHT mode without one, the behind menu.
    private View rightView() {
        if (mMode == LEFT) return null;
        if (mMode == RIGHT && mSecondaryMenu == null) return mMenu;
        return mSecondaryMenu;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadow = getContext().getDrawable(resId);
        invalidate();
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        mFade.setBackgroundColor(Color.argb(Math.round(degree * 255), 0, 0, 0));
    }

    public void setTouchModeAbove(int mode) {
        // Menus open only through toggle/show calls here; there is no touch dragging to configure.
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        mSecondaryOpenListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosedListener = listener;
    }

    public void setOnScrolledListener(OnScrolledListener listener) {
        mScrolledListener = listener;
    }

    public boolean isMenuShowing() {
        return mOpen != null;
    }

    public boolean isSecondaryMenuShowing() {
        return mOpen != null && mOpenRight;
    }

    public void showMenu() {
        if (leftView() != null) open(leftView(), false);
        else if (rightView() != null) open(rightView(), true);
    }

    public void showSecondaryMenu() {
        if (rightView() != null) open(rightView(), true);
    }

    public void showContent(boolean animate) {
        if (mOpen == null) return;
        mOpen.setVisibility(GONE);
        mFade.setVisibility(GONE);
        mOpen = null;
        if (mScrolledListener != null) mScrolledListener.onScrolled(1, 0f, 0);
        if (mClosedListener != null) mClosedListener.onClosed();
    }

    private void open(View menu, boolean right) {
        if (menu == mOpen && right == mOpenRight) return;
        if (mOpen != null) mOpen.setVisibility(GONE);
        OnOpenListener listener = menu == mSecondaryMenu ? mSecondaryOpenListener : mOpenListener;
        if (listener != null) listener.onOpen();
        ((LayoutParams) menu.getLayoutParams()).gravity = right ? Gravity.RIGHT : Gravity.LEFT;
        mOpen = menu;
        mOpenRight = right;
        mFade.setVisibility(VISIBLE);
        menu.setVisibility(VISIBLE);
        menu.bringToFront();
        requestLayout();
        if (mScrolledListener != null) mScrolledListener.onScrolled(right ? 2 : 0, 0f, 0);
        if (mOpenedListener != null) mOpenedListener.onOpened();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A menu leaves the behind offset of the content uncovered.
        int menuWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
        if (mMenu != null) mMenu.getLayoutParams().width = menuWidth;
        if (mSecondaryMenu != null) mSecondaryMenu.getLayoutParams().width = menuWidth;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mOpen == null || mShadow == null || mShadowWidth <= 0) return;
        // The shadow lies along the menu's inner edge, mirrored for a menu on the right.
        int edge = mOpenRight ? mOpen.getLeft() : mOpen.getRight();
        canvas.save();
        if (mOpenRight) canvas.scale(-1f, 1f, edge, 0f);
        mShadow.setBounds(edge - mShadowWidth, 0, edge, getHeight());
        mShadow.draw(canvas);
        canvas.restore();
    }
}
