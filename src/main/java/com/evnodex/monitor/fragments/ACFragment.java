/*
 * Serves as the shared base for the app's fragments. It logs each lifecycle step, passes dialog
 * requests to the host activity through ACActivityListener, and tracks the fragments on screen in
 * the static fragmentStack. In landscape layout outside ACPortraitActivity, fragments sit in panes
 * and are styled as frameless dialogs. addFragmentInPaneWithExtra commits a transaction and pushes
 * onto fragmentStack, and popStack removes the topmost match and re-attaches the fragment beneath
 * it. In portrait, lookups use the activity's support FragmentManager instead. Camera notification
 * callbacks added through registerNotification are all removed in onPause, so a fragment must
 * register them again after each resume.
 */
package com.evnodex.monitor.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnodex.monitor.ACApplication;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.ACActivity;
import com.evnodex.monitor.activities.ACFragmentInPane;
import com.evnodex.monitor.activities.ACMenuActivity;
import com.evnodex.monitor.activities.ACModalActivity;
import com.evnodex.monitor.activities.ACPortraitActivity;
import com.evnodex.monitor.activities.views.ACDialog;
import com.evnodex.monitor.activities.views.EmptyViewHandler;
import com.evnodex.monitor.activities.views.EmptyViewUtils;
import com.evnodex.monitor.api.covia.CameraManager;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.util.LoggingAndAnalytics;
import com.evnodex.monitor.util.SDKUtils;
import com.slidingmenu.lib.SlidingMenu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Subclasses must be hosted by an activity that implements ACActivityListener, or onAttach throws.
 * Subclasses must also supply getPane() from ACFragmentInPane, because it is declared here only
 * through that interface.
 */
public abstract class ACFragment extends DialogFragment implements ACFragmentInPane, EmptyViewHandler {

    /**
     * Keys for the single Serializable extra put by the launch helpers and by
     * showFragmentWithExtra. Readers look them up through getIntent() or hasExtra().
     */
    public static final String EXTRA_AP_MODE = "ap_mode";
    public static final String EXTRA_CAMERA = "camera";
    public static final String EXTRA_GROUP = "group";
    public static final String EXTRA_GUEST = "guest";
    public static final String EXTRA_LULLABY = "lullaby";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_SELECTED_OBJECT = "selected";
    public static final String EXTRA_MEDIA = "media";

    /**
     * Each request code below has a distinct value, so none collides with another in this list.
     */
    public static final int REQ_CODE_SHOW_CONFIRMATION_MESSAGE = 109;
    public static final int REQ_CODE_GROUP_SELECTED = 108;
    public static final int REQ_CODE_BACK_FROM_LULLABIES = 111;
    public static final int REQ_CODE_BACK_FROM_NOTIFICATIONS_SETTINGS = 115;
    public static final int REQ_CODE_BACK_FROM_NIGHT_VISION_SETTINGS = 112;
    public static final int REQ_CODE_BACK_FROM_CAMERAS_LIST = 110;
    public static final int REQ_CODE_BACK_FROM_CHOOSER = 114;
    public static final int REQ_CODE_BACK_FROM_SENSOR_SENSITIVITY_SETTINGS = 113;
    public static final int REQ_CODE_ADD_CAMERA = 120;
    public static final int REQ_CODE_PLAY_VIDEO = 118;
    public static final int REQ_CODE_SHARE_MEDIA = 117;

    public static final int RES_CODE_LULLABY_PLAYING = 2;
    public static final int RES_CODE_NIGHT_VISION_AUTO = 3;
    public static final int RES_CODE_NIGHT_VISION_ON = 4;
    public static final int RES_CODE_NIGHT_VISION_OFF = 5;
    public static final int RES_CODE_SELECT_FROM_GROUP = 1;

    public static final int RES_CODE_FINISH_SCREEN = 123;
    /**
     * Static and shared by every instance. It is loaded again from the assets on every onAttach,
     * which overwrites the previous Typeface.
     */
    public static Typeface mCustomFont;
    /**
     * Static, so setting it to false affects whichever fragment pauses next. onResume sets it back
     * to true.
     */
    public static boolean dismissDialogsOnPause = true;
    /**
     * Static and shared across all fragments and activities, with the last pushed fragment on top.
     * In landscape, getFragment scans it from the top down to find what a pane is showing.
     */
    public static Stack<Fragment> fragmentStack = new Stack<Fragment>();
    /**
     * A value of -1 matches any pane in getFragment. It is also the only pane value that popStack
     * handles in portrait.
     */
    public static final int FRAGMENT_PANE_ANY = -1;
    /**
     * Marks the header back button so that onClick can recognise it among the clicks routed to
     * this fragment.
     */
    protected static final String VTAG_BACK_BUTTON = "tag_back_button";
    /**
     * Holds the simple class name once onAttach has run. Until then it is null.
     */
    protected String TAG;
    /**
     * Stays null until onCreateView(View) runs. Every show*View helper below dereferences it, so
     * subclasses must call onCreateView(v) first.
     */
    protected EmptyViewUtils emptyViewUtils = null;
    private ACActivityListener mActivityListener;
    /**
     * Set to true by addFragmentToStack when a new fragment goes on top of this one in its pane.
     * onResume clears it again.
     */
    private boolean obscured = false;
    /**
     * Lets getView return the root view passed to onCreateView(View) while super.getView() is
     * still null.
     */
    private View mView;
    /**
     * Mirrors every callback added to CameraManager, keyed by request, so the callbacks can be
     * removed again per request or all at once.
     */
    private Map<CameraManager.CoviaApiRequest, Collection<CameraManager.CodeBlock>> registeredNotifications = new HashMap<>();

    protected ACActivityListener getACActivity() {
        return mActivityListener;
    }

    /**
     * If the superclass throws a NullPointerException, the trace is printed and null is returned,
     * so callers must handle a null inflater.
     */
    @Override
    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = null;
        try {
            layoutInflater = super.getLayoutInflater(savedInstanceState);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return layoutInflater;
    }

    public void setObscured(boolean obscured) {
        this.obscured = obscured;
    }

    public boolean wasObscured() {
        return obscured;
    }

    /**
     * onAttach runs before this, so TAG is already set. In landscape outside ACPortraitActivity
     * the fragment is styled as a frameless Holo dialog. Otherwise setShowsDialog(false) makes it
     * behave as a plain embedded fragment.
     */
    @Override
    @TargetApi(11)
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (ACFragment.useLandscapeLayout() && !(getActivity() instanceof ACPortraitActivity)) {
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
        } else {
            setShowsDialog(false);
        }
        LoggingAndAnalytics.log(TAG, "Created " + this);
    }

    /**
     * This is not the framework callback, because its signature differs. Subclasses call it with
     * their inflated root view to set up empty views, block touches and record mView.
     */
    protected void onCreateView(View v) {
        emptyViewUtils = new EmptyViewUtils(this, v);

        // prevents touches from being passed to the view behind
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The left separator is shown only in landscape, and only when the layout contains it.
        if (ACFragment.useLandscapeLayout() && v.findViewById(R.id.vertical_separator_left) != null) {
            v.findViewById(R.id.vertical_separator_left).setVisibility(View.VISIBLE);
        }

        mView = v;

        LoggingAndAnalytics.log(TAG, "View created for " + this);
    }

    @Override
    public View getView() {
        // Falls back to the view recorded in onCreateView(View) when the framework has no view for
        // this fragment.
        View v = super.getView();
        if (v == null) {
            v = mView;
        }
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // TAG is assigned here because onAttach is the first of these lifecycle methods to run.
        TAG = this.getClass().getSimpleName();

        mCustomFont = Typeface.createFromAsset(activity.getAssets(), "fonts/HelveticaNeueLTStd-Bd.otf");

        // The cast is the only check on the host. A host that does not implement
        // ACActivityListener fails here with a message naming the activity.
        try {
            mActivityListener = (ACActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ACActivityListener");
        }

        LoggingAndAnalytics.log(TAG, "Activity " + activity + " attached to " + this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment that comes back to the foreground is no longer covered. Restoring
        // dismissDialogsOnPause undoes any earlier opt-out before the next pause.
        obscured = false;
        dismissDialogsOnPause = true;
        LoggingAndAnalytics.log(TAG, "Resumed " + this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // All notification callbacks are dropped on every pause, so no CameraManager callback
        // reaches this fragment while it is paused.
        deregisterAllNotifications();
        if (dismissDialogsOnPause) {
            // Passing false dismisses the activity's dialogs but keeps this fragment's own dialog.
            dismissAllDialogs(false);
        }
        LoggingAndAnalytics.log(TAG, "Paused " + this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LoggingAndAnalytics.log(TAG, "Detached " + this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LoggingAndAnalytics.log(TAG, "View destroyed for " + this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LoggingAndAnalytics.log(TAG, "Destroyed " + this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LoggingAndAnalytics.log(TAG, "Stopped " + this);
    }

    /**
     * Fragment arguments take precedence over the activity's intent. For example, after
     * showFragmentWithExtra(f, EXTRA_CAMERA, cam), f.getIntent().getSerializableExtra("camera")
     * returns cam from the arguments bundle. A detached fragment with no arguments gets an empty
     * Intent.
     */
    protected Intent getIntent() {
        return getArguments() != null ? new FragmentIntentStub(getArguments())
                : getActivity() == null ? new Intent() : getActivity().getIntent();
    }

    protected boolean hasExtra(String extraName) {
        // Returns false when there is no extras bundle at all, as well as when the key is absent.
        return getIntent().getExtras() != null && getIntent().getExtras().containsKey(extraName);
    }

    /**
     * Shows a loading dialog.
     */
    public void showDialogLoading() {
        showDialogLoading(getPane());
    }

    /**
     * Shows a loading dialog.
     *
     * @param pane : an integer constant indicating which pane this fragment is
     *             associated with in landscape mode
     */
    protected void showDialogLoading(final int pane) {
        if (ACFragment.useLandscapeLayout()) {
            LoadingOverlayFragment.show(pane, this);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getACActivity().getDialog().showLoading();
                }
            });
        }
    }

    /**
     * Like the other showDialog* methods below, this only delegates to the host activity. Before
     * onAttach or when there is no host, it logs and shows nothing.
     */
    public void showDialogError(int title, int message) {
        if (getACActivity() == null) {
            LoggingAndAnalytics.log(TAG, "getACActivity() is null in showDialogError(...)");
        } else {
            getACActivity().showError(title, message);
        }
    }

    public void showDialogConfirmation(int title, int message, View.OnClickListener onClickListener) {
        if (getACActivity() == null) {
            LoggingAndAnalytics.log(TAG, "getACActivity() is null in showDialogConfirmation(...)");
        } else {
            getACActivity().showConfirmation(title, message, onClickListener);
        }
    }

    public void showDialogPrompt(String title, String message, String yesBtnLabel, View.OnClickListener yesBtnListener,
                                 String noBtnLabel, View.OnClickListener noBtnListener) {
        if (getACActivity() == null) {
            LoggingAndAnalytics.log(TAG, "getACActivity() is null in showDialogPrompt(...)");
        } else {
            getACActivity().showPrompt(title, message, yesBtnLabel, yesBtnListener,
                    noBtnLabel, noBtnListener);
        }
    }

    public void showDialogGeneral(String title, String message) {
        if (getACActivity() == null) {
            LoggingAndAnalytics.log(TAG, "getACActivity() is null in showDialogGeneral(...)");
        } else {
            getACActivity().showGeneral(title, message);
        }
    }

    public void showDialogGeneral(String title, String message, String buttonText) {
        if (getACActivity() == null) {
            LoggingAndAnalytics.log(TAG, "getACActivity() is null in showDialogGeneral(...)");
        } else {
            getACActivity().showGeneral(title, message, buttonText);
        }
    }

    public void showDialogFirmwareAvailable(Camera camera, Activity activity, CameraSettingsFragment.UIHandler uiHandler) {
        if (getACActivity() == null) {
            LoggingAndAnalytics.log(TAG, "getACActivity() is null in showDialogFirmwareAvailable(...)");
        } else {
            getACActivity().showFirmwareAvailable(camera, activity, uiHandler);
        }
    }

    /**
     * Dismisses all dialogs, including the fragment dialog.
     */
    public void dismissAllDialogs() {
        dismissAllDialogs(true);
    }

    /**
     * Does nothing but log when no activity listener is set. The flag decides whether the fragment
     * dialog itself is dismissed along with the others.
     */
    public void dismissAllDialogs(boolean dismissDialogFragment) {
        if (getACActivity() == null) {
            LoggingAndAnalytics.log(TAG, "getACActivity() is null in dismissAllDialogs(...)");
        } else if (mActivityListener != null) {
            getACActivity().dismissAllDialogs(dismissDialogFragment);
        }
    }

    /**
     * Returns whether the left header button should stay visible. In landscape it becomes a back
     * button that onClick turns into popStack(getPane()). In portrait it is kept only inside an
     * ACMenuActivity. Subclasses may override this.
     */
    protected boolean prepHeaderLeftButton(ImageView button) {
        boolean showButton = true;
        if (ACFragment.useLandscapeLayout()) {
            // if we're using landscape layout, then the back button is now
            // on the top left corner of the header, so mock the behavior
            button.setImageResource(R.drawable.back_nav_left);

            // specify a tag so it's easy to find and handle in onClick()
            button.setTag(VTAG_BACK_BUTTON);
            button.setOnClickListener(this);

        } else if (!(getActivity() instanceof ACMenuActivity)) {
            showButton = false;
        }
        return showButton;
    }

    /**
     * By default the right header button is hidden. Subclasses override this and return true to
     * show it.
     */
    protected boolean prepHeaderRightButton(ImageView button) {
        boolean showButton = false;
        return showButton;
    }

    /**
     * Null-safe wrapper: a null view is ignored, and the actual alpha change is left to SDKUtils.
     */
    public static void setAlpha(View v, float alpha) {
        if (v != null) {
            SDKUtils.setAlpha(v, alpha);
        }
    }

    /**
     * A hidden header button gets an empty image rather than a visibility change. Only buttons
     * that the layout contains are prepared.
     */
    protected void setupHeader(View v, String headerTitle) {
        if (v == null) {
            LoggingAndAnalytics.log(TAG, "View is null in setupHeader()");
        } else {
            ImageView leftButton = (ImageView) v.findViewById(R.id.ui_header_left_btn);
            if (leftButton != null) {
                boolean showLeftButton = prepHeaderLeftButton(leftButton);
                if (!showLeftButton) {
                    leftButton.setImageResource(R.drawable.camera_nav_left_empty);
                }
            }

            ImageView rightButton = (ImageView) v.findViewById(R.id.ui_header_right_btn);
            if (rightButton != null) {
                boolean showRightButton = prepHeaderRightButton(rightButton);
                if (!showRightButton) {
                    rightButton.setImageResource(R.drawable.camera_nav_right_empty);
                }
            }

            TextView headerText = (TextView) v.findViewById(R.id.header_text);
            headerText.setText(headerTitle);
        }
    }

    public static boolean useLandscapeLayout() {
        return ACActivity.useLandscapeLayout();
    }

    /**
     * Only the tagged back button is handled here. Subclasses that override onClick must call
     * super to keep back navigation in landscape.
     */
    @Override
    public void onClick(View v) {
        if (VTAG_BACK_BUTTON.equals(v.getTag())) {
            popStack(getPane());
        }
    }

    /**
     * The view is made focusable before requestFocus so that the focus request can succeed. The
     * input method service is taken from the application context, so this works without the
     * fragment's activity.
     */
    protected void showKeyboard(View editText) {
        if (editText != null) {
            editText.setFocusableInTouchMode(true);
            editText.setFocusable(true);
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) ACApplication.self.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * When a view is given, its focus is cleared and its window token is used. A null argument
     * falls back to the fragment's root view. When both are null, nothing is hidden.
     */
    protected void hideKeyboard(View view) {
        if (view != null) {
            view.clearFocus();
        } else {
            view = getView();
        }
        InputMethodManager imm = (InputMethodManager) ACApplication.self.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Implements EmptyViewHandler by passing in the views with the standard message ids. Any view
     * missing from the layout is passed as null.
     */
    @Override
    public void prepareEmptyView(View v, EmptyViewUtils emptyViewUtils) {
        emptyViewUtils.setEmptyViews(v.findViewById(R.id.ui_message_holder),
                (ImageButton) v.findViewById(R.id.ui_message_icon),
                (ImageButton) v.findViewById(R.id.ui_message_btn_refresh),
                (TextView) v.findViewById(R.id.ui_message_header),
                (TextView) v.findViewById(R.id.ui_message_detail));
    }

    /**
     * This and the following show/hide helpers only delegate to emptyViewUtils, so they need
     * onCreateView(View) to have run first.
     */
    protected void prepareEmptyView(View v) {
        emptyViewUtils.prepareEmptyViewWithContent(v);
    }

    protected void hideEmptyView() {
        emptyViewUtils.hideEmptyView();
    }

    protected void showDisconnectedView() {
        emptyViewUtils.showDisconnectedView();
    }

    protected void showNoCameraView() {
        emptyViewUtils.showNoCameraView();
    }

    protected void showNoLullabiesView() {
        emptyViewUtils.showNoLullabiesView();
    }

    protected void showNoLullabiesInStoreView() {
        emptyViewUtils.showNoLullabiesInStoreView();
    }

    protected void showNoMediaView() {
        emptyViewUtils.showNoMediaView();
    }

    protected void showNoMusicView() {
        emptyViewUtils.showNoMusicView();
    }

    protected void showNoNotificationsView() {
        emptyViewUtils.showNoNotificationsView();
    }

    protected void showOnBatteryView() {
        emptyViewUtils.showOnBatteryView();
    }

    protected void showPausedView() {
        emptyViewUtils.showPausedView();
    }

    protected void startNewTask(Class<?> cls) {
        // Null key and value mean no extra is added, but the task-clearing flags and the finish
        // still apply.
        startNewTaskWithExtra(cls, null, null);
    }

    /**
     * Prefers the attached activity, then the most recently recorded activity, and last the
     * application context.
     */
    private Context getIntentContext() {
        return getActivity() != null ? getActivity() : ACApplication.mLatestActivity != null ? ACApplication.mLatestActivity : ACApplication.self;
    }

    @SuppressLint("InlinedApi")
    protected void startNewTaskWithExtra(Class<?> cls, String extra, Serializable object) {
        LoggingAndAnalytics.log(TAG, "startNewTask " + cls + " WithExtra " + extra + " = " + object);
        Intent nextActivity = new Intent(getIntentContext(), cls);
        if (extra != null) {
            nextActivity.putExtra(extra, object);
        }
        nextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(nextActivity);

        // This must follow startActivity so that the pending transition applies to the launch just
        // made.
        addIntentTransition(cls);

        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Starts a new activity
     */
    protected void startActivity(Class<?> cls) {
        LoggingAndAnalytics.log(TAG, "startActivity " + cls);
        Intent nextActivity = new Intent(getIntentContext(), cls);
        startActivity(nextActivity);

        addIntentTransition(cls);
    }

    protected void startActivityWithExtra(Class<?> cls, String extra, Serializable object) {
        LoggingAndAnalytics.log(TAG, "startActivityWithExtra " + cls + " WithExtra " + extra + " = " + object);
        Intent nextActivity = new Intent(getIntentContext(), cls);
        // Unlike startNewTaskWithExtra, the extra is put without a null check on its key.
        nextActivity.putExtra(extra, object);
        startActivity(nextActivity);

        addIntentTransition(cls);
    }

    protected void startActivityForResult(Class<?> cls, int requestCode) {
        LoggingAndAnalytics.log(TAG, "startActivityForResult " + cls + " requestCode = " + requestCode);
        Intent nextActivity = new Intent(getIntentContext(), cls);
        // The fragment overload is used, so the result comes back to this fragment's
        // onActivityResult with the same request code.
        startActivityForResult(nextActivity, requestCode);

        addIntentTransition(cls);
    }

    protected void startActivityForResultWithExtra(Class<?> cls, int requestCode, String extra, Serializable object) {
        LoggingAndAnalytics.log(TAG, "startActivityForResultWithExtra " + cls + " requestCode = " + requestCode
                + " WithExtra " + extra + " = " + object);
        Intent nextActivity = new Intent(getIntentContext(), cls);
        nextActivity.putExtra(extra, object);
        startActivityForResult(nextActivity, requestCode);

        addIntentTransition(cls);
    }

    /**
     * Sets the result for the activity and calls finish()
     */
    protected void finishWithResult(int code) {
        LoggingAndAnalytics.log(TAG, "finishWithResult " + code);
        getActivity().setResult(code);
        getActivity().finish();

        // Called after finish() so the slide-down transition applies to closing this activity.
        addFinishIntentTransition();
    }

    /**
     * Finishes the activity and passes data to the parent activity.
     *
     * @param code A status code to pass, such as Activity.RESULT_OK
     * @param data An intent containing data
     */
    public void finishWithResult(int code, Intent data) {
        LoggingAndAnalytics.log(TAG, "finishWithResult " + code + " and Intent " + data);
        getActivity().setResult(code, data);
        getActivity().finish();

        addFinishIntentTransition();
    }

    /**
     * isAssignableFrom also accepts subclasses of ACModalActivity. The new screen slides up from
     * the bottom while the current one does not animate.
     */
    private void addIntentTransition(Class<?> cls) {
        if (ACModalActivity.class.isAssignableFrom(cls)) {
            getActivity().overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.nothing);
        }
    }

    protected void addFinishIntentTransition() {
        // When a modal activity finishes, no enter animation plays and the modal slides out to the
        // bottom.
        if (getActivity() instanceof ACModalActivity) {
            getActivity().overridePendingTransition(0, R.anim.push_out_to_bottom);
        }
    }

    /**
     * Duplicates are not filtered. Registering the same callback twice adds it to CameraManager
     * twice and records it twice, so deregistration removes it twice.
     */
    public void registerNotification(CameraManager.CoviaApiRequest request, CameraManager.CodeBlock callback) {
        CameraManager.addNotificationCallback(request, callback);

        Collection<CameraManager.CodeBlock> callbacks = registeredNotifications.get(request);
        if (callbacks == null) {
            callbacks = new ArrayList<CameraManager.CodeBlock>();
            registeredNotifications.put(request, callbacks);
        }
        callbacks.add(callback);
    }

    public void deregisterNotification(CameraManager.CoviaApiRequest request) {
        // Does nothing for a request that has no recorded callbacks. Otherwise it removes each
        // recorded callback and then forgets the request.
        if (registeredNotifications != null && registeredNotifications.get(request) != null) {
            for (CameraManager.CodeBlock callback : registeredNotifications.get(request)) {
                CameraManager.removeNotificationCallback(request, callback);
            }
            registeredNotifications.remove(request);
        }
    }

    private void deregisterAllNotifications() {
        // Removes every callback from CameraManager before the map is cleared, so nothing
        // registered by this fragment remains after onPause.
        for (Map.Entry<CameraManager.CoviaApiRequest, Collection<CameraManager.CodeBlock>> entry : registeredNotifications.entrySet()) {
            for (CameraManager.CodeBlock callback : entry.getValue()) {
                CameraManager.removeNotificationCallback(entry.getKey(), callback);
            }
        }
        registeredNotifications.clear();
    }

    protected Fragment getFragment() {
        return getFragment(FRAGMENT_PANE_ANY);
    }

    protected Fragment getFragment(int pane) {
        return getFragment(getACActivity(), pane);
    }

    public static Fragment getFragment(ACActivityListener activity) {
        return getFragment(activity, FRAGMENT_PANE_ANY);
    }

    public static Fragment getFragment(ACActivityListener activity, int pane) {
        return getFragment(activity, pane, null);
    }

    /**
     * In landscape, this returns the newest stack entry that matches both the pane and the exact
     * class name; a subclass does not match. For example, with stack [A(pane 1), B(pane 2)], pane
     * 1 gives A and any pane gives B. In portrait the pane is ignored, and the first non-null
     * fragment of the manager that matches the class is returned. Returns null when nothing
     * matches.
     */
    public static Fragment getFragment(ACActivityListener activity, int pane, Class<?> cls) {
        if (useLandscapeLayout() && !(activity instanceof ACPortraitActivity)) {
            if (fragmentStack.empty()) {
                return null;
            }
            for (int i = fragmentStack.size() - 1; i >= 0; i--) {
                Fragment fragment = fragmentStack.get(i);
                // Entries that do not implement ACFragmentInPane can match only FRAGMENT_PANE_ANY.
                if ((pane == FRAGMENT_PANE_ANY || (fragment instanceof ACFragmentInPane && ((ACFragmentInPane) fragment).getPane() == pane))
                        && (cls == null || cls.getName().equals(fragment.getClass().getName()))) {
                    return fragment;
                }
            }
        } else {
            if (activity != null) {
                // The listener is cast to FragmentActivity, so the portrait path needs a host of
                // that type.
                FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                if (fm != null) {
                    List<Fragment> fragments = fm.getFragments();
                    if (fragments != null) {
                        for (Fragment f : fragments) {
                            if (f != null && (cls == null || cls.getName().equals(f.getClass().getName()))) {
                                return f;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Shows a loading overlay in the given pane.
     */
    public void showLoadingDialogInPane(int pane) {
        // clearExistingStack is false, so the pane's current fragment stays attached and the
        // overlay is added on top of it.
        LoadingOverlayFragment dialog = LoadingOverlayFragment.newInstance(pane);
        addFragmentInPaneWithExtra(dialog, pane, null, null, false, null);
    }

    public void showFragmentAsDialog(ACDialogFragment fragment) {
        // The dialog is shown by its own show() and then pushed, so that popStack can find and
        // dismiss it.
        fragment.show(getFragmentManager(), "dialog");
        addFragmentToStack(fragment, fragment.getPane());
    }

    public void showFragment(ACFragment fragment) {
        // Places the fragment in its own pane and detaches, or replaces, what that pane currently
        // shows.
        addFragmentInPaneWithExtra(fragment, fragment.getPane(), null,
                null, true, null);
    }

    public void showFragmentWithExtra(ACFragment fragment, String extra, Serializable object) {
        addFragmentInPaneWithExtra(fragment, fragment.getPane(), extra,
                object, true, null);
    }

    /**
     * Adds the given fragment to the given pane, removing a duplicate fragment of the same class if present
     *
     * @param pane               : an integer constant indicating which pane this fragment should
     *                           be associated with in landscape mode
     * @param extra              : data item that should be passed to the fragment, or null
     * @param object             : data object to be passed to the fragment as an extra, or
     *                           null
     * @param clearExistingStack : whether the previous fragment in the pane should be replaced
     * @param fragmentManager    : the fragment manager that should be responsible for managing
     *                           this fragment, or null to use the default parent of this
     *                           fragment
     */
    private void addFragmentInPaneWithExtra(Fragment fragment, int pane, String extra, Serializable object,
                                            boolean clearExistingStack, FragmentManager fragmentManager) {
        LoggingAndAnalytics.log(TAG, "addFragment " + fragment + " InPane " + pane + " WithExtra? "
                + (extra != null ? "yes" : "no") + " and replace previous fragment? "
                + (clearExistingStack ? "yes" : "no"));

        // When the pane's visible fragment has the same class as the new one, the matching entry
        // is taken out of fragmentStack. Entries above it are set aside and pushed back afterwards
        // in their original order. For example, with [A, B, C] and a new A, the stack becomes [B,
        // C] and the old A is removed in the transaction below. Without a matching entry the
        // stack stays as it was.
        Fragment duplicateFragment = null;
        // Only the topmost fragment of the pane is compared with the new fragment. The stack
        // search below then matches by class alone.
        if (getFragment(pane) != null && getFragment(pane).getClass().equals(fragment.getClass())) {
            LoggingAndAnalytics.log(TAG, "DBG Found a duplicate fragment: " + getFragment(pane) + " which is the same"
                    + " as " + fragment);
            Stack<Fragment> fragmentsToLeaveOnTheStack = new Stack<Fragment>();

            Fragment f = fragmentStack.empty() ? null : fragmentStack.pop();
            while (f != null && !f.getClass().equals(fragment.getClass())){
                LoggingAndAnalytics.log(
                        TAG,
                        "DBG Removed fragment : " + f
                                + " from the fragmentStack while looking for the duplicate fragment to remove...");
                fragmentsToLeaveOnTheStack.push(f);
                f = fragmentStack.empty() ? null : fragmentStack.pop();
            }
            if (f != null) {
                LoggingAndAnalytics.log(TAG, "DBG Found duplicate fragment : "
                        + f);
                duplicateFragment = f;
            }
            while (fragmentsToLeaveOnTheStack.size() > 0){
                Fragment f2 = fragmentsToLeaveOnTheStack.pop();
                LoggingAndAnalytics.log(TAG, "DBG Re-adding fragment : " + f2
                        + " to the fragmentStack");
                fragmentStack.push(f2);
            }
        }

        // Arguments are replaced only when an extra key is given. Otherwise any arguments set
        // earlier stay in place.
        if (extra != null) {
            Bundle extras = new Bundle();
            extras.putSerializable(extra, object);
            fragment.setArguments(extras);
        }

        // Uses the explicit manager, then this fragment's manager, and finally the activity's
        // support manager.
        FragmentManager fm = fragmentManager;
        if (fm == null) {
            fm = getFragmentManager();
        }
        FragmentTransaction ft;
        if (fm == null) {
            ft = getActivity().getSupportFragmentManager().beginTransaction();
        } else {
            ft = fm.beginTransaction();
        }

        // The open animation plays only for a fresh fragment that replaces what the pane shows,
        // not when a duplicate is swapped out.
        if (clearExistingStack && duplicateFragment == null) {
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            LoggingAndAnalytics.log(TAG, "Using fragment transition");
        }

        if (duplicateFragment != null) {
            ft.remove(duplicateFragment);
            LoggingAndAnalytics.log(TAG, "And removing fragment " + duplicateFragment);
        } else if (clearExistingStack) {
            Fragment f = getFragment(pane);
            if (f != null) {
                ft.detach(f);
                LoggingAndAnalytics.log(TAG, "And detaching fragment " + f);
            }
        }

        // The pane value doubles as the container view id for the transaction.
        ft.add(pane, fragment);

        // commitAllowingStateLoss still commits after the activity has saved its state, at the
        // cost of that change being left out of the saved state.
        ft.commitAllowingStateLoss();

        // The fragment is pushed only after the commit. addFragmentToStack first marks the pane's
        // previous fragment as obscured.
        addFragmentToStack(fragment, pane);
    }

    public void addFragmentToStack(Fragment fragment, int pane) {
        addFragmentToStack(getACActivity(), fragment, pane);
    }

    public static void addFragmentToStack(ACActivityListener activity, Fragment fragment, int pane) {
        LoggingAndAnalytics.log("ACFragment", "DBG addFragmentToStack: " + fragment
                + " in pane " + pane);

        // the fragment currently shown in the pane becomes obscured by the new one
        Fragment f = getFragment(activity, pane);
        if (f instanceof ACFragment) {
            ((ACFragment) f).setObscured(true);
        }

        // Pushes without a duplicate check. addFragmentInPaneWithExtra is what removes earlier
        // entries of the same class.
        fragmentStack.push(fragment);
    }

    /**
     * These overloads fill in the host activity, FRAGMENT_PANE_ANY or a null class filter, and all
     * end in the private popStack below.
     */
    public boolean popStack() {
        return popStack(getACActivity(), FRAGMENT_PANE_ANY);
    }

    public boolean popStack(int pane) {
        return popStack(getACActivity(), pane);
    }

    public boolean popStack(int pane, Class<?> cls) {
        return popStack(getACActivity(), pane, cls);
    }

    public static boolean popStack(ACActivityListener activity) {
        return popStack(activity, FRAGMENT_PANE_ANY);
    }

    public static boolean popStack(ACActivityListener activity, int pane) {
        return popStack(activity, pane, null);
    }

    /**
     * Removes the topmost fragment in the given pane, falling back to the
     * activity's own stack when there's no fragment to remove
     */
    private static boolean popStack(ACActivityListener activity, int pane, Class<?> cls) {
        // ret stays true unless a step below fails or declines. Callers read false as nothing
        // having been popped.
        boolean ret = true;

        // In portrait, only FRAGMENT_PANE_ANY is handled. A call such as popStack(5) skips
        // everything and returns true without touching any fragment.
        if (pane == FRAGMENT_PANE_ANY || useLandscapeLayout()) {
            Fragment f = getFragment(activity, pane, cls);
            if (f != null) {
                // A dialog fragment is closed through dismiss(), and this call changes
                // fragmentStack no further.
                if (f instanceof ACDialogFragment && activity != null) {
                    ((ACDialogFragment) f).dismiss();
                } else {
                    // A CameraSettingsFragment is never popped here. The call reports false and
                    // leaves the fragment and the stack as they are.
                    if (f instanceof CameraSettingsFragment) {
                        ret = false;
                    } else {
                        fragmentStack.remove(f);
                        // Reading the pane from the fragment turns FRAGMENT_PANE_ANY into a
                        // concrete pane, so the lookup below searches the same pane.
                        pane = ((ACFragmentInPane) f).getPane();
                        LoggingAndAnalytics.log("ACFragment", "Removing fragment " + f + " from pane "
                                + pane + " attached to activity " + activity);

                        if (f instanceof ACDialogFragment) {
                            // No need to do anything else.
                        } else if (activity == null) {
                            ret = false;
                            LoggingAndAnalytics.log("ACFragment", "activity is null in popStack(...)");
                        } else {
                            FragmentTransaction ft = ((FragmentActivity) activity).getSupportFragmentManager()
                                    .beginTransaction();

                            // the fragment underneath is only re-attached if it was detached
                            Fragment f2 = getFragment(activity, pane);
                            if (f2 != null) {
                                if (!f2.isDetached()) {
                                    f2 = null;
                                }
                            }
                            // The close animation plays when the stack has become empty or a
                            // hidden fragment is being brought back.
                            if (fragmentStack.size() == 0 || f2 != null) {
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                                LoggingAndAnalytics.log("ACFragment", "Using fragment transition");
                            }
                            if (ft != null) {
                                // A LoadingOverlayFragment is detached rather than removed from
                                // the manager. Every other fragment is removed.
                                if (f instanceof LoadingOverlayFragment) {
                                    ft.detach(f);
                                } else {
                                    ft.remove(f);
                                }

                                if (fragmentStack.size() > 0 && f2 != null) {
                                    ft.attach(f2);
                                    LoggingAndAnalytics.log("ACFragment", "And re-attaching fragment " + f2);
                                }

                                ft.commitAllowingStateLoss();
                            }
                        }
                    }
                }
            } else {

                // If no fragment matched, only an unfiltered request falls back to the activity's
                // own back stack. A pane- or class-specific request reports false.
                if (pane == FRAGMENT_PANE_ANY && cls == null && activity != null) {
                    ret = activity.popActivityStack();
                } else {
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Runs the given Runnable on the UI thread.
     *
     * @param r : a Runnable that runs on the UI thread.
     */
    protected void runOnUiThread(Runnable r) {
        // The runnable is silently dropped when the fragment has no activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(r);
        }
    }

    /**
     * Keeps the screen on until you call allowScreenSleep()
     */
    protected void keepScreenOn() {
        // Sets both the window flag and the content view's keepScreenOn. A missing view or content
        // child skips only the view part.
        if (getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (getView() != null) {
                View root = getView().findViewById(android.R.id.content);
                if (root != null) {
                    root.setKeepScreenOn(true);
                }
            }
        }
    }

    /**
     * Allows the screen to sleep again when previously set to stayOn
     */
    protected void allowScreenSleep() {
        // The window flag is cleared on the UI thread, but the view flag is cleared at once on the
        // calling thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
        if (getView() != null) {
            View root = getView().findViewById(android.R.id.content);
            if (root != null) {
                root.setKeepScreenOn(false);
            }
        }
    }

    protected void vibrate() {
        if (getActivity() != null) {
            Vibrator vb = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if (vb != null) {
                // Vibrates for 100 ms, and only while the fragment has an activity and the device
                // returns a vibrator service.
                vb.vibrate(100);
            }
        }
    }

    /**
     * Presents a fragment's argument bundle as intent extras for getIntent(). Only getExtras,
     * getStringExtra and getSerializableExtra read the bundle. Other getters, such as getIntExtra,
     * go to the base Intent, which holds no extras here, and return their defaults.
     */
    class FragmentIntentStub extends Intent {
        Bundle extras = null;

        public FragmentIntentStub(Bundle extras) {
            super();
            this.extras = extras;
        }

        @Override
        public Bundle getExtras() {
            return extras;
        }

        @Override
        public String getStringExtra(String extra) {
            return extras.getString(extra);
        }

        @Override
        public Serializable getSerializableExtra(String extra) {
            return extras.getSerializable(extra);
        }
    }

    /**
     * The dialog part of the host contract, used by dismissAllDialogs and by the portrait loading
     * dialog.
     */
    public interface ACActivityDialogListener {
        void dismissAllDialogs(boolean dismissDialogFragment);

        ACDialog getDialog();
    }

    /**
     * The full contract that onAttach requires of the host activity. popActivityStack is the
     * fallback popStack uses when no fragment matches an unfiltered request.
     */
    public interface ACActivityListener extends ACActivityDialogListener {
        void showConfirmation(int title, int message, View.OnClickListener onClickListener);

        void showError(int title, int message);

        void showGeneral(String title, String message);

        void showFirmwareAvailable(Camera camera, Activity activity, CameraSettingsFragment.UIHandler uiHandler);

        void showGeneral(String title, String message, String positiveButtonLabel);

        void showPrompt(String title, String message, String yesBtnLabel, View.OnClickListener yesBtnListener,
                        String noBtnLabel, View.OnClickListener noBtnListener);

        boolean popActivityStack();

        Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter);

        void unregisterReceiver(BroadcastReceiver receiver);

        void checkForInternet();
    }

    /**
     * Adds access to the host's sliding menu for activities that provide one.
     */
    public interface ACMenuActivityListener extends ACActivityListener {
        SlidingMenu getSlidingMenu();
    }
}
