package com.evnodex.monitor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnodex.monitor.ACApplication;
import com.evnodex.monitor.FocusWizardService;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.views.ACDialog;
import com.evnodex.monitor.activities.views.EmptyViewHandler;
import com.evnodex.monitor.activities.views.EmptyViewUtils;
import com.evnodex.monitor.api.ApiListener;
import com.evnodex.monitor.api.covia.CameraManager;
import com.evnodex.monitor.fragments.ACDialogFragment;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.fragments.ACFragmentHandlesBack;
import com.evnodex.monitor.fragments.CameraSettingsFragment;
import com.evnodex.monitor.fragments.CameraViewFragment;
import com.evnodex.monitor.fragments.LoadingOverlayFragment;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.util.AppUtils;
import com.evnodex.monitor.util.LoggingAndAnalytics;
import com.evnodex.monitor.util.NetworkUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class ACActivity extends FragmentActivity implements ACFragment.ACActivityListener, EmptyViewHandler {
    protected String TAG;
    public static final String EXTRA_FROM_STACK = "fromstack";
    private List<ACDialog> visibleDialogs = new ArrayList<ACDialog>();
    protected EmptyViewUtils emptyViewUtils = new EmptyViewUtils(this);

    /**
     * ServiceConnection is used only to make the service bound (and also to start it).
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iservice) {
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ACPortraitActivity subclasses are left out and keep whatever orientation they request
        // themselves. All others follow useLandscapeLayout().
        if (!(this instanceof ACPortraitActivity)) {
            if (useLandscapeLayout()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        super.onCreate(savedInstanceState);
        TAG = getClass().getSimpleName();
        LoggingAndAnalytics.log(TAG, "Created");
    }

    @Override
    public void onStart() {
        super.onStart();
        LoggingAndAnalytics.activityStart(this);
        ACApplication.mLatestActivity = this;
        // Binding with BIND_AUTO_CREATE starts FocusWizardService while any ACActivity is visible.
        // It must stay paired with the unbindService call in onStop.
        bindService(new Intent(this, FocusWizardService.class), mConnection, Context.BIND_AUTO_CREATE);
        LoggingAndAnalytics.log(TAG, "Started");
    }

    private boolean mConfirmedQuit = false;

    @Override
    protected void onResume() {
        super.onResume();
        //Check for Internet connection & push NoConnectionActivity if we're not in
        // a few activities that handle lack of Internet connection differently.
        if (!(this instanceof SplashActivity)
                && !(this instanceof CameraViewActivity)
                && !(this instanceof NoConnectionActivity)
                && !(this instanceof ACModalActivity)) {
            checkForInternet();
        }
        // This clears a pending "press back again to quit" so a press from an earlier visit does
        // not count toward quitting.
        mConfirmedQuit = false;
        LoggingAndAnalytics.log(TAG, "Resumed");
    }

    protected boolean prepHeaderLeftButton(ImageView leftHeaderButton) {
        return false;
    }

    protected boolean prepHeaderRightButton(ImageView rightHeaderButton) {
        return false;
    }

    protected void setupHeader(String header) {
        ImageView leftButton = (ImageView) findViewById(R.id.ui_header_left_btn);
        boolean leftButtonOK = prepHeaderLeftButton(leftButton);
        // A null or unprepared button falls back to the blank image so the header keeps its
        // layout.
        if (!leftButtonOK && leftButton != null) {//put in the blank version instead
            leftButton.setImageResource(R.drawable.camera_nav_left_empty);
        }

        ImageView rightButton = (ImageView) findViewById(R.id.ui_header_right_btn);
        boolean rightButtonOK = prepHeaderRightButton(rightButton);
        if (!rightButtonOK && rightButton != null) {//put in the blank version instead
            rightButton.setImageResource(R.drawable.camera_nav_right_empty);
        }
        // Unlike the two buttons, header_text is used without a null check, so the layout must
        // contain it.
        TextView headerText = (TextView) findViewById(R.id.header_text);
        headerText.setText(header);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissAllDialogs();
        LoggingAndAnalytics.log(TAG, "Paused");
    }

    @Override
    public void onStop() {
        super.onStop();
        // This undoes the bind made in onStart. Unbinding a connection that is not bound throws
        // IllegalArgumentException.
        unbindService(mConnection);
        LoggingAndAnalytics.log(TAG, "Stopped");
    }

    @Override
    public ACDialog getDialog() {
        // The dialog is tracked so that onPause can dismiss it through dismissAllDialogs.
        ACDialog dialog = new ACDialog(this);
        visibleDialogs.add(dialog);
        return dialog;
    }

    /**
     * Call this from activities when they pause to dismiss any dialog boxes.
     * Calls dismissAllDialogs(true) to pop Loading and Dialog fragments too.
     */
    protected void dismissAllDialogs() {
        dismissAllDialogs(true);
    }

    /**
     * Call this from activities when they pause to dismiss any dialog boxes.
     * Loading fragments are always removed.  If removeDialogFragment is true, this
     * removes any Dialog fragment too.
     * @param removeDialogFragment Specify true to remove Dialog fragment too.
     */
    public void dismissAllDialogs(boolean removeDialogFragment) {
        // Every dialog ever handed out by getDialog() is dismissed here, and the list is then
        // emptied so it does not keep growing.
        for (ACDialog dialog : visibleDialogs) {
            dialog.dismiss();
        }
        visibleDialogs.clear();

        // Loading and Dialog fragments are only popped in the landscape layout. Dialog fragments
        // go through dismissAndPopStack and everything else through popStack, so each pop must
        // change what getFragment() returns or the loop keeps running.
        if (useLandscapeLayout()) {
            //Remove any Loading fragment from the stack.
            //If removeDialogFragment is true, also remove any Dialog fragment from the stack.
            while (getFragment() instanceof LoadingOverlayFragment
                    || (removeDialogFragment && getFragment() instanceof ACDialogFragment)) {
                if (getFragment() instanceof ACDialogFragment) {
                    ((ACDialogFragment)getFragment()).dismissAndPopStack();
                } else {
                    popStack();
                }
            }
        }
    }

    private void addIntentTransition(Class<?> cls) {
        // Only ACModalActivity subclasses slide up from the bottom. Other targets keep the default
        // animation.
        if (ACModalActivity.class.isAssignableFrom(cls)) {
            overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.nothing);
        }
    }

    /**
     * Called when the Android hardware Back button is pressed.
     * Passes the event to popActivityStack().
     */
    @Override
    public void onBackPressed() {
        LoggingAndAnalytics.log(TAG, "ACActivity onBackPressed");
        Fragment currentFragment = getFragment();
        // The top fragment gets the first chance at Back. Only when it returns false does
        // popActivityStack() run; it, not the framework's handling, decides whether to finish.
        if (currentFragment instanceof ACFragmentHandlesBack) {
            LoggingAndAnalytics.log(TAG, "Passing the ball to " + currentFragment);
            //Pass back events to the Fragment first.
            boolean stopFurtherProcessing = ((ACFragmentHandlesBack)currentFragment).onBackPressed();
            if (stopFurtherProcessing) {
                LoggingAndAnalytics.log(TAG, "  Back button was handled by Fragment; exiting.");
                return;
            }
            LoggingAndAnalytics.log(TAG, "  Back button wasn't handled by Fragment; continuing with popActivityStack()...");
        }
        popActivityStack();
        addFinishIntentTransition();
    }

    protected void addFinishIntentTransition() {
        if (this instanceof ACModalActivity) {
            overridePendingTransition(0, R.anim.push_out_to_bottom);
        }
    }

    /**
     * Use this instead of startActivity().
     */
    public void startActivity(Class<?> cls) {
        LoggingAndAnalytics.log(TAG, "startActivity " + cls);
        Intent activityIntent = new Intent(this, cls);
        startActivity(activityIntent);
        addIntentTransition(cls);
    }

    /**
     * Use in place of startActivity() + finish().
     */
    public void startActivityAndFinish(Class<?> cls) {
        LoggingAndAnalytics.log(TAG, "startActivity " + cls + "AndFinish");
        startActivity(cls);
        finish();
    }


    /**
     * Use in place of startActivity() + finish().
     * Creates a new task using FLAG_ACTIVITY_CLEAR_TASK and calls finish().
     */
    public void startNewTask(Class<?> cls) {
        LoggingAndAnalytics.log(TAG, "startNewTask " + cls);

        startNewTaskWithExtra(cls, null, null);
    }

    /**
     * Use in place of startActivity() + finish().
     * Creates a new task using FLAG_ACTIVITY_CLEAR_TASK., and adds the specified
     * extra to the new activity's intent before launching it.
     * Calls finish().
     */
    @SuppressLint("InlinedApi")
    public void startNewTaskWithExtra(Class<?> cls, String extraName, Serializable extraValue) {
        LoggingAndAnalytics.log(TAG, "startNewTask " + cls + " WithExtra " + extraName + " = " + extraValue);

        Intent activityIntent = new Intent(this, cls);

        // A null extraName skips the extra. A non-null name is put even when extraValue is null.
        if (extraName != null) {
            activityIntent.putExtra(extraName, extraValue);
        }
        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK, so the
        // new activity becomes the only one in a fresh task.
        activityIntent.setFlags(      Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        startActivity(activityIntent);
        // The transition is applied right after startActivity, because overridePendingTransition
        // affects only the transition that was just requested.
        addIntentTransition(cls);
        finish();
    }

    /**
     * Use this instead of startActivityForResult().
     */
    public void startActivityForResult(Class<?> cls, int requestCode) {
        LoggingAndAnalytics.log(TAG, "startActivityForResult " + cls + " requestCode = " + requestCode);
        Intent activityIntent = new Intent(this, cls);
        startActivityForResult(activityIntent, requestCode);
        addIntentTransition(cls);
    }

    public void finishWithResult(int resultCode) {
        LoggingAndAnalytics.log(TAG, "finishWithResult " + resultCode);
        setResult(resultCode);
        finish();
        // The finish transition is applied after finish() so modal activities slide out to the
        // bottom.
        addFinishIntentTransition();
    }

    public void finishWithResult(int resultCode, Intent data) {
        LoggingAndAnalytics.log(TAG, "finishWithResult " + resultCode + " and Intent " + data);
        setResult(resultCode, data);
        finish();
        addFinishIntentTransition();
    }

    /**
     * Checks for Internet access by calling the NetworkUtils method
     * isApiAccessible.  If access fails, starts the CameraViewActivity in AP mode
     * or the NoConnectionActivity.
     */
    @Override
    public void checkForInternet() {
        NetworkUtils.isApiAccessible(this, new ApiListener() {

            @Override
            public void onSuccess(Object responseData) {}

            @Override
            public void onFailure(Throwable e) {
                if (CameraManager.isApMode()) {
                    startNewTaskWithExtra(CameraViewActivity.class, ACFragment.EXTRA_AP_MODE, true);
                } else {
                    startActivity(NoConnectionActivity.class);
                }
            }
        }
        );
    }


    /*
    ** EmptyViewHandler interface methods
     */
    protected void prepareEmptyView(View refreshable) {
        emptyViewUtils.prepareEmptyViewWithContent(refreshable);
    }

    @Override
    public void prepareEmptyView(View content, EmptyViewUtils emptyViewUtils) {
        emptyViewUtils.setEmptyViews(
                findViewById(R.id.ui_message_holder),
                (ImageButton)findViewById(R.id.ui_message_icon),
                (ImageButton)findViewById(R.id.ui_message_btn_refresh),
                (TextView)findViewById(R.id.ui_message_header),
                (TextView)findViewById(R.id.ui_message_detail)
        );
    }

    protected void showNoInternetView() {
        emptyViewUtils.showNoInternetView();
    }

    @Override
    public void showError(int titleResId, int detailsResId) {
        // Posting to the UI thread lets this be called from background callbacks, because the
        // dialog must be created and shown on the main thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDialog().showGeneral(getString(titleResId), getString(detailsResId));
            }
        });
    }

    @Override
    public void showConfirmation(int titleResId, int detailsResId, android.view.View.OnClickListener okListener) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDialog().showConfirmation(getString(titleResId), getString(detailsResId), okListener);
            }
        });
    }

    @Override
    public void showPrompt(String title, String details, String positiveButtonText,
                           OnClickListener positiveListener, String negativeButtonText,
                           OnClickListener negativeListener) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDialog().showPrompt(title, details, positiveButtonText, positiveListener,
                        negativeButtonText, negativeListener);
            }
        });
    }

    @Override
    public void showGeneral(String title, String details) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDialog().showGeneral(title, details);
            }
        });
    }

    @Override
    public void showGeneral(String title, String details, String buttonText) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDialog().showGeneral(title, details, buttonText);
            }
        });
    }

    @Override
    public void showFirmwareAvailable(Camera camera, Activity activity, CameraSettingsFragment.UIHandler uiHandler) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDialog().showFirmwareAvailable(camera, activity, uiHandler);
            }
        });
    }

    protected boolean hasExtra(String extraName) {
        // getExtras() returns null when the intent carries no extras at all.
        return getIntent().getExtras() != null
                && getIntent().getExtras().containsKey(extraName);
    }

    /**
     * Cached layout choice: 0 = not yet determined, 1 = landscape, 2 = portrait.
     */
    private static int usingLandscapeLayout = 0;

    /**
     * Returns true if this device should use the landscape screen layout; false otherwise.
     * Uses the Display's diagonal size to determine whether to use Portrait or Landscape.
     */
    public static boolean useLandscapeLayout() {
        // The tablet resource flag wins outright. Otherwise only a diagonal of at least 6.5 inches
        // selects landscape.
        if (usingLandscapeLayout == 0) {
            if (ACApplication.self.getResources().getBoolean(R.bool.is_tablet)) {
                usingLandscapeLayout = 1;
                return true;
            }
            DisplayMetrics metrics = ACApplication.self.getResources().getDisplayMetrics();
            // Inches keep their fractions: 1080x1920 at 480 dpi gives 2.25 and 4 inches, a diagonal
            // of about 4.59, so portrait. The result is cached in a static and decided once per
            // process.
            double xInches = (double) metrics.widthPixels / metrics.densityDpi;
            double yInches = (double) metrics.heightPixels / metrics.densityDpi;
            double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);

            usingLandscapeLayout = diagonalInches >= 6.5 ? 1 : 2;
        }
        return usingLandscapeLayout == 1;
    }

    /**
     * Removes the top Fragment from the stack, or the Activity if no Fragment was removed.
     * Calls popStack(ACFragment.FRAGMENT_PANE_ANY).
     * @return True, to stop the processing of further operations.
     */
    protected boolean popStack() {
        return popStack(ACFragment.FRAGMENT_PANE_ANY);
    }

    protected boolean popStack(int pane) {
        // A fragment popped in the pane (any, in popStack()) ends handling. Only when no fragment
        // was removed is the activity itself removed.
        return ACFragment.popStack(this, pane) ? true : popActivityStack();
    }

    /**
     * Called to remove the Activity from the Task when a Back button operation encounters no Fragments.
     * Calls finish() and returns true, which callers can use to stop the processing of further operations.
     * At the task root, the first call only shows a "press back again to quit" toast.
     * @return True every time, to stop the processing of further operations.
     */
    @Override
    public boolean popActivityStack() {
        if (isTaskRoot()) {
            if (!mConfirmedQuit) {
                AppUtils.showToast(this, getString(R.string.press_back_again_to_quit));
                mConfirmedQuit = true;
                return true;
            } else if (CameraViewFragment.sharedCamera() != null) {
                //If the user is quitting the app, disconnect from the current Camera.
                CameraViewFragment.sharedCamera().getManager().disconnect();
            }
        }

        finish();
        return true;
    }

    protected Fragment getFragment() {
        return ACFragment.getFragment(this);
    }

    public Fragment getFragment(int pane) {
        return ACFragment.getFragment(this, pane);
    }

    protected Fragment getFragment(Class<?> onlyThisClass) {
        return ACFragment.getFragment(this, ACFragment.FRAGMENT_PANE_ANY, onlyThisClass);
    }

    protected Fragment getFragment(int pane, Class<?> onlyThisClass) {
        return ACFragment.getFragment(this, pane, onlyThisClass);
    }

    protected void showFragment(ACFragment acFragment) {
        // The transaction commits asynchronously, but the fragment is recorded on the ACFragment
        // stack right away.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(acFragment.getPane(), acFragment);
        ft.commit();

        ACFragment.addFragmentToStack(this, acFragment, acFragment.getPane());
    }

    public void showFragmentAsDialog(ACDialogFragment dialogFragment) {
        // Shown under the "dialog" tag and recorded on the stack, so dismissAllDialogs can find
        // and pop it.
        dialogFragment.show(getSupportFragmentManager(), "dialog");
        ACFragment.addFragmentToStack(this, dialogFragment, dialogFragment.getPane());
    }
}
