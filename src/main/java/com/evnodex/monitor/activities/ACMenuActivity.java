/*
 * Base for menu screens, which builds one of three view setups in onCreate(Bundle, int).
 * ACPortraitActivity subclasses get a plain content view. The landscape layout is a static pane
 * layout with the menu inflated into the left pane, and the portrait layout wraps the content in a
 * SlidingMenu. Menu row clicks come back through onClick, which routes each row to its handler.
 * The show methods swap a fragment in landscape, or start or reinitialize an activity and close
 * the menu in portrait. The sliding helper exists only in the sliding case, so the
 * SlidingActivityBase methods either skip their work when it is null or require that case.
 */
package com.evnodex.monitor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.fragments.CameraViewFragment;
import com.evnodex.monitor.fragments.ChangePasswordFragment;
import com.evnodex.monitor.fragments.LullabiesFragment;
import com.evnodex.monitor.fragments.MediaLibraryFragment;
import com.evnodex.monitor.fragments.NotificationsListFragment;
import com.evnodex.monitor.fragments.UserManagementFragment;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.util.AppUtils;
import com.evnodex.monitor.util.LoggingAndAnalytics;
import com.evnodex.monitor.util.SDKUtils;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivityBase;
import com.slidingmenu.lib.app.SlidingActivityHelper;

public abstract class ACMenuActivity extends ACActivity implements ACFragment.ACMenuActivityListener, View.OnClickListener, SlidingActivityBase {

	/**
	 * Created only in the portrait sliding branch of onCreate and null for portrait-only and
	 * landscape screens, which is what the null checks throughout test.
	 */
	private SlidingActivityHelper slidingHelper;

	protected View mMenuCamera;
	protected View mSubmenuCamera;
	protected View mMenuMediaLib;
	protected View mMenuLullabies;
	protected View mMenuUserManagement;
	protected View mMenuNotifications;
	protected View mMenuChangePassword;
	protected View mMenuLogout;

	protected View mBtnMenu;

	/**
	 * Takes the screen's own layout, but the landscape branch never sets it; there only the pane
	 * frame layout becomes the content view.
	 */
	public void onCreate(Bundle savedInstanceState, int contentView) {

		super.onCreate(savedInstanceState);

		// Portrait-only screens skip every menu step, so their menu fields and sliding helper stay
		// null.
		if(this instanceof ACPortraitActivity) {
			// Portrait-only activity, plain content view without menu setup
			setContentView(contentView);
		}
		else {
			if(useLandscapeLayout()) {
				// Landscape layout, static layout
				setContentView(R.layout.landscape_panes);
				final FrameLayout centerPane = (FrameLayout)findViewById(R.id.land_pane_center);
				ViewTreeObserver viewTreeObserver = centerPane.getViewTreeObserver();
				if (viewTreeObserver.isAlive()) {
					viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout () {
							// Removed on the first call so the pane is resized once; setting new
							// layout params triggers another layout pass that would otherwise call
							// this again.
							SDKUtils.removeOnGlobalLayoutListener(centerPane, this);

							final int viewHeight = centerPane.getMeasuredHeight();
							ViewGroup.LayoutParams params = centerPane.getLayoutParams();
							// Width is the measured height scaled to a 9:16 frame plus 10 percent;
							// viewHeight * 9 / 16 is integer math, so a height of 1000 gives 562,
							// then 562 * 1.1 = 618.2, rounded to 618.
							params.width	=	(int)Math.round(viewHeight * 9/16 * 1.1);
							centerPane.setLayoutParams(params);
						}
					});
				}
				// The menu lives permanently in the left pane here, so the lookups below find its
				// rows through the normal view tree.
				addViewToPane(R.layout.ui_menu, R.id.land_pane_left);
			}
			else {
				// Portrait layout, sliding menu
				slidingHelper = new SlidingActivityHelper(this);
				// The helper must exist and run onCreate before setContentView, because
				// setContentView(View, LayoutParams) registers the content with it.
				slidingHelper.onCreate(savedInstanceState);

				// We need to load the correct layout for SlidingMenu editing, it's not done automatically for whatever reason
				setContentView(contentView);

				// isApMode is true only when the menu the helper just built already reports RIGHT
				// mode; it then keeps only the camera settings panel and returns before any menu
				// rows are wired.
				boolean isApMode = false;
				SlidingMenu sm = getSlidingMenu();
				if(sm != null && sm.getMode() == SlidingMenu.RIGHT) isApMode = true;

				if(isApMode) {
					sm.setMode(SlidingMenu.RIGHT);
					setBehindContentView(R.layout.ui_camera_settings);
				}
				else if((this instanceof CameraViewFragment.CameraViewActivityListener)) { // Are we in the cameras screen?
					sm.setMode(SlidingMenu.LEFT_RIGHT);
					setBehindContentView(R.layout.ui_menu);
					sm.setSecondaryMenu(R.layout.ui_camera_settings);
				}
				else {
					sm.setMode(SlidingMenu.LEFT);
					setBehindContentView(R.layout.ui_menu);
				}

				sm.setShadowWidthRes(R.dimen.margin_very_very_large);
				sm.setShadowDrawable(R.drawable.shadow);

				sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);

				// FadeDegree makes the menu background darker as the content focuses more
				sm.setFadeDegree(0.35f);

				sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

				// All four listeners call the same hook, so subclasses can adjust their views when
				// either menu opens, once it has opened, and while it is dragged.
				sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
					@Override
					public void onOpen() {
						fixViewForSlidingMenu();
					}
				});
				sm.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
					@Override
					public void onOpen() {
						fixViewForSlidingMenu();
					}
				});
				sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
					@Override
					public void onOpened() {
						fixViewForSlidingMenu();
					}
				});
				sm.setOnScrolledListener(new SlidingMenu.OnScrolledListener() {
					@Override
					public void onScrolled(int position, float positionOffset, int positionOffsetPixels) {
						fixViewForSlidingMenu();
					}
				});

				if(isApMode) return;
			}
			// In the sliding case these rows sit in the behind view, which the findViewById
			// override reaches through the helper when the activity's own tree lacks them.
			mMenuCamera = findViewById(R.id.id_menu_camera_holder);
			mSubmenuCamera = findViewById(R.id.id_submenu_camera_holder);
			mMenuMediaLib = findViewById(R.id.id_menu_media_holder);
			mMenuLullabies = findViewById(R.id.id_menu_lullabies_holder);
			mMenuUserManagement = findViewById(R.id.id_menu_user_holder);
			mMenuNotifications = findViewById(R.id.id_menu_setting_holder);
			mMenuChangePassword = findViewById(R.id.id_menu_change_password_holder);
			mMenuLogout = findViewById(R.id.id_menu_logout_holder);

			// The camera, media, user, notification, password and logout rows are required by this
			// code; only the camera submenu, lullabies row and header button are checked for null.
			mMenuCamera.setOnClickListener(this);
			if( mSubmenuCamera != null )
				mSubmenuCamera.setOnClickListener(this);
			mMenuMediaLib.setOnClickListener(this);
			if( mMenuLullabies != null)
				mMenuLullabies.setOnClickListener(this);
			mMenuUserManagement.setOnClickListener(this);
			mMenuNotifications.setOnClickListener(this);
			mMenuChangePassword.setOnClickListener(this);
			mMenuLogout.setOnClickListener(this);

			mBtnMenu = findViewById(R.id.ui_header_left_btn);
			if(mBtnMenu != null) mBtnMenu.setOnClickListener(this);

			// Highlight the menu entry of the current screen
			if(!useLandscapeLayout()) {
				// Only the sliding menu marks the current screen; a screen matching none of these
				// four types leaves every row unselected.
				if(this instanceof CameraViewActivity) mMenuCamera.setSelected(true);
				else if(this instanceof MediaLibraryActivity) mMenuMediaLib.setSelected(true);
				else if(this instanceof UserManagmentActivity) mMenuUserManagement.setSelected(true);
				else if(this instanceof NotificationsListActivity) mMenuNotifications.setSelected(true);
			}

			// An empty logged email hides the username row with INVISIBLE, which keeps its space
			// in the layout.
			if (AppPreferences.getLoggedEmail().equals("")) {
				findViewById(R.id.id_menu_username_holder)
						.setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.id_menu_username_holder).setVisibility(
						View.VISIBLE);
				TextView userName = (TextView) findViewById(R.id.id_textview_username);
				userName.setText(AppPreferences.getLoggedEmail());
			}
		}
	}

	/**
	 * Called when the user picks the menu entry of the screen already shown, so the screen
	 * rebuilds itself instead of starting a second copy of its activity.
	 */
	protected abstract void reinitView();

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Both lifecycle calls are forwarded only when the sliding helper exists, matching the
		// branch in onCreate that created it.
		if (slidingHelper != null)
			slidingHelper.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (slidingHelper != null)
			slidingHelper.onSaveInstanceState(outState);
	}


	// Convenience method for landscape/tablet layout
	protected void addViewToPane(int layout, int pane) {
		// Inflates with attachToRoot true, so the layout is added as a child of the pane
		// FrameLayout alongside anything already in it.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		FrameLayout root = (FrameLayout)findViewById(pane);
		inflater.inflate(layout, root, true);
	}

	@Override
	public void onClick(View clickedView) {
		if(clickedView == mBtnMenu) {
			// The menu button toggles only when prepHeaderLeftButton returns true, which by
			// default means the sliding layout; subclasses can override it to adjust the button or
			// block the toggle.
			if(prepHeaderLeftButton((ImageView)mBtnMenu)) toggle();
		}
		else if(clickedView == mMenuCamera) {
			showCamerasScreen();
		}
		else if(clickedView == mSubmenuCamera) {
			connectToLatestCamera();
		}
		else if(clickedView == mMenuMediaLib) {
			showMediaLibrary();
		}
		else if(clickedView == mMenuLullabies) {
			showLullabies();
		}
		else if(clickedView == mMenuUserManagement) {
			showUserManagment();
		}
		else if(clickedView == mMenuNotifications) {
			showNotifications();
		}
		else if (clickedView == mMenuChangePassword) {
			changePassword();
		}
		else if(clickedView == mMenuLogout) {
			// The confirm handler disconnects the shared camera's manager before clearing the
			// shared reference, since the manager is reached through that reference; then it logs
			// out and finishes with a fade.
			View.OnClickListener onButtonClick = new View.OnClickListener() {
				public void onClick(View v) {
					LoggingAndAnalytics.log(TAG, "Logging out");

					if (CameraViewFragment.sharedCamera() != null) {
						CameraViewFragment.sharedCamera().getManager().disconnect();
						CameraViewFragment.setSharedCamera(null);
					}

					AppUtils.performLogout(ACMenuActivity.this);

					ACMenuActivity.this.finish();
					ACMenuActivity.this.overridePendingTransition(R.anim.fade_in_with_delay, R.anim.fade_out);
				}
			};
			// Cancel is given no listener, so declining runs none of the logout steps.
			getDialog().showPrompt(
					getString(R.string.log_out),
					getString(R.string.are_you_sure_you_want_to_log_out_of_angelcare_),
					getString(R.string.log_out), onButtonClick,
					getString(R.string.cancel), null).show();
		}
	}

	protected boolean prepHeaderLeftButton(ImageView leftButton) {
		return !useLandscapeLayout();
	}

	@Override
	public void onBackPressed() {
		// In the landscape layout the menu is always visible, so pop the
		// fragment stack.
		if (useLandscapeLayout()) {
			// When popStack reports false nothing was popped, so the activity finishes instead.
			boolean didFinish = popStack();
			// This case is when the user is currently on the main
			// screen
			// so just exit out of the app completely
			if (!didFinish) {
				finish();
			}
		} else { // Otherwise pop the activity stack
			// In the sliding layout, back moves through the activity stack rather than a fragment
			// stack.
			popActivityStack();
		}
	}

	public void showCamerasScreen() {
		// The landscape branch casts to CameraViewActivity, so it holds only for landscape screens
		// of that type.
		if(useLandscapeLayout()) {
			((CameraViewActivity)this).showCamerasList(true);
		} else {
			if(this instanceof CameraViewActivity) {
				// The same screen reloads itself instead of starting a new activity; either way
				// toggle then closes the sliding menu.
				reinitView();
			} else {
				startActivity(CameraViewActivity.class);
			}
			toggle();
		}
	}

	public void updateMenu() {
		// The camera submenu is optional; when its text view exists, the image and no-cameras text
		// are expected with it, and a missing latest camera shows only the no-cameras text.
		TextView submenuCameraText	=	(TextView)findViewById(R.id.submenu_camera_text);
		if( submenuCameraText != null ) {
			TextView submenuNoCamerasText	=	(TextView)findViewById(R.id.submenu_no_cameras_text);
			View submenuCameraImage			=	findViewById(R.id.img_submenu_icn_camera);
			Camera latestCamera					= AppPreferences.getLatestCamera();
			if(latestCamera == null) {
				submenuCameraImage.setVisibility(View.GONE);
				submenuCameraText.setVisibility(View.GONE);
				submenuNoCamerasText.setVisibility(View.VISIBLE);
			} else {
				submenuCameraImage.setVisibility(View.VISIBLE);
				submenuCameraText.setVisibility(View.VISIBLE);
				submenuNoCamerasText.setVisibility(View.GONE);
				submenuCameraText.setText(latestCamera.getName());
			}
		}
	}

	/**
	 * Does nothing when there is no latest camera. The camera view starts it in place; any other
	 * screen opens the camera view with it and closes the menu.
	 */
	public void connectToLatestCamera() {
		Camera	camera	=	AppPreferences.getLatestCamera();
		if( camera != null ) {
			Bundle args = new Bundle();
			// The same bundle carries the camera either to startCameraFromList in place or as
			// intent extras for a new CameraViewActivity.
			args.putSerializable(ACFragment.EXTRA_CAMERA, camera);
			if(this instanceof CameraViewActivity) {
				((CameraViewActivity) this).startCameraFromList(args);
			} else {
				startActivity(new Intent(this, CameraViewActivity.class).putExtras(args));
				toggle();
			}
		}
	}

	public void showMediaLibrary() {
		if(useLandscapeLayout()) {
			showFragment(new MediaLibraryFragment());
		} else {
			if(this instanceof MediaLibraryActivity) {
				reinitView();
			} else {
				startActivity(MediaLibraryActivity.class);
			}
			toggle();
		}
	}

	public void showLullabies() {
		if(useLandscapeLayout()) {
			// Landscape passes the left pane id to the fragment; portrait starts LullabiesActivity
			// with no check for the current screen.
			showFragment(LullabiesFragment.newInstance(R.id.land_pane_left, null));
		} else {
			startActivity(LullabiesActivity.class);
			toggle();
		}
	}

	public void showUserManagment() {
		if(useLandscapeLayout()) {
			showFragment(new UserManagementFragment());
		} else {
			if(this instanceof UserManagmentActivity) {
				reinitView();
			} else {
				startActivity(UserManagmentActivity.class);
			}
			toggle();
		}
	}

	public void showNotifications() {
		if(useLandscapeLayout()) {
			showFragment(new NotificationsListFragment());
		} else {
			if(this instanceof NotificationsListActivity) {
				reinitView();
			} else {
				startActivity(NotificationsListActivity.class);
			}
			toggle();
		}
	}

	public void changePassword() {
		if(useLandscapeLayout()) {
			// Landscape shows the form as a dialog; portrait starts an activity without calling
			// toggle, so the menu is left as it was.
			showFragmentAsDialog(new ChangePasswordFragment());
		} else {
			startActivity(ChangePasswordActivity.class);
		}
	}




	//****************
	// SlidingActivityBase interface methods
	//****************

	public View findViewById(int id) {
		// Looks in the activity's own tree first, then in the helper's views, so views in the
		// behind menu resolve too; with no helper a miss returns null.
		View v = super.findViewById(id);
		if (v != null)
			return v;
		return (slidingHelper != null) ? slidingHelper.findViewById(id) : null;
	}

	public void setContentView(int id) {
		// Portrait inflates the layout and goes through the View overload, so the sliding helper,
		// when present, can register it as the above content.
		if(useLandscapeLayout()) super.setContentView(id); // We don't use the sliding menu in the landscape layout
		else setContentView(getLayoutInflater().inflate(id, null));
	}

	public void setContentView(View v) {
		setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setContentView(View v, ViewGroup.LayoutParams params) {
		super.setContentView(v, params);
		if (slidingHelper != null)
			slidingHelper.registerAboveContentView(v, params);
	}

	public void setBehindContentView(int id) {
		setBehindContentView(getLayoutInflater().inflate(id, null));
	}

	public void setBehindContentView(View v) {
		setBehindContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * This method, getSlidingMenu, showContent and setSlidingActionBarEnabled use the helper
	 * without a null check, so they need the sliding branch of onCreate.
	 */
	public void setBehindContentView(View v, ViewGroup.LayoutParams params) {
		slidingHelper.setBehindContentView(v, params);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingHelper.getSlidingMenu();
	}

	public void toggle() {
		// The toggle and show-menu methods do nothing without the helper, so calling them on a
		// screen without a sliding menu is a no-op.
		if (slidingHelper != null) {
			slidingHelper.toggle();
			fixSlidingMenu();
		}
	}

	public void toggleSecondary() {
		if (slidingHelper != null) {
			slidingHelper.toggleSecondary();
			fixSlidingMenu();
		}
	}

	public void showContent() {
		slidingHelper.showContent();
	}

	public void showMenu() {
		if (slidingHelper != null) {
			slidingHelper.showMenu();
			fixSlidingMenu();
		}
	}

	public void showSecondaryMenu() {
		if (slidingHelper != null) {
			slidingHelper.showSecondaryMenu();
			fixSlidingMenu();
		}
	}

	public void setSlidingActionBarEnabled(boolean b) {
		slidingHelper.setSlidingActionBarEnabled(b);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The helper gets the first chance at the key; a true result consumes it and skips the
		// superclass.
		boolean b = (slidingHelper != null) ? slidingHelper.onKeyUp(keyCode, event) : false;
		if (b) return b;
		return super.onKeyUp(keyCode, event);
	}

	// Re-applies the view fix several times while the menu animates
	private void fixSlidingMenu() {
		// The Handler binds to the calling thread's looper, so this must run on a thread that has
		// one, such as the UI thread; the same runnable is posted seven times from 20 to 600 ms so
		// the hook runs again as the menu animation moves the views.
		Handler	handler	=	new Handler();
		Runnable r	= new Runnable() {
			@Override
			public void run() {
				fixViewForSlidingMenu();
			}
		};
		handler.postDelayed(r, 20);
		handler.postDelayed(r, 100);
		handler.postDelayed(r, 200);
		handler.postDelayed(r, 300);
		handler.postDelayed(r, 400);
		handler.postDelayed(r, 500);
		handler.postDelayed(r, 600);
	}

	/**
	 * Empty hook that subclasses override to fix up their views whenever the menu opens, scrolls
	 * or is toggled.
	 */
	public void fixViewForSlidingMenu() {
	};
}
