/*
 * Shows up to four live camera feeds from one camera group in a two-by-two grid of slots, with a
 * loader or retry button per slot and a header toolbar that fades out when idle. onResume starts
 * every camera and registers callbacks for the mode requests, which create the slot's surface view
 * and attach it to the camera's manager, or show a retry button. Callbacks from other threads
 * reach the UI through UIHandler messages or runOnUiThread. onPause tears down every surface view
 * and disconnects playing cameras, so each resume rebuilds the grid from scratch. A double tap on
 * a slot hands that camera to the host activity.
 */
package com.evnodex.monitor.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.CamerasGroupViewFSActivity;
import com.evnodex.monitor.activities.views.CameraGLSurfaceView;
import com.evnodex.monitor.activities.views.CameraSurfaceView;
import com.evnodex.monitor.activities.views.CameraSurfaceViewInterface;
import com.evnodex.monitor.api.covia.CameraManager;
import com.evnodex.monitor.api.covia.CameraManagerImpl;
import com.evnodex.monitor.api.covia.jni.CameraConnect;
import com.evnodex.monitor.api.covia.jni.OnCameraChangeListener;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.model.CamerasGroup;
import com.evnodex.monitor.model.Resolution;
import com.evnodex.monitor.util.AppUtils;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CamerasGroupViewFragment extends ACModalFragment implements CameraSurfaceView.ACCameraFragment,
		View.OnClickListener, View.OnTouchListener, OnCameraChangeListener {

	/**
	 * Stored as the tag_action tag of a retry view; onClick unpauses the camera's manager for this
	 * action and restarts the camera through startCamera(int) for VTAG_RECONNECT.
	 */
	private static final String VTAG_RESUME_AND_CONNECT = "tag_resume_n_connect";
	private static final String VTAG_RECONNECT = "tag_reconnect";

	/**
	 * Set in onAttach from the host activity and called on a double tap in a slot.
	 */
	private OnCameraSelectedFromGroupListener mActivityListener;

	private View mBtnMaximize;
	/**
	 * Filled in slot order by setUiContents, so the list index matches the slot index used in
	 * every other per-slot array.
	 */
	private List<RelativeLayout> mVideoLayouts = new ArrayList<RelativeLayout>();

	private int openGLTestResult = -1; // -1 until tested; 1 = OpenGL can be used

	private CamerasGroup mGroup;

	/**
	 * Keyed by slot index; an entry exists only while that slot has a live surface view, which
	 * lets removeSurfaceView skip empty slots.
	 */
	private SparseArray<CameraSurfaceViewInterface> mCameraSurfaceViews = new SparseArray<>();

	private List<Camera> mCameras = new ArrayList<>();

	/**
	 * The three id arrays are indexed by slot 0 to 3, so a group with more than four cameras would
	 * run past their ends.
	 */
	int[] mLoaderViews = {
			R.id.ui_loader_1,
			R.id.ui_loader_2,
			R.id.ui_loader_3,
			R.id.ui_loader_4
	};

	int[] mRetryViews = {
			R.id.ui_retry_1,
			R.id.ui_retry_2,
			R.id.ui_retry_3,
			R.id.ui_retry_4
	};

	int[] mVideoLayoutViews = {
			R.id.videoView1,
			R.id.videoView2,
			R.id.videoView3,
			R.id.videoView4
	};

	private static final int TOOLBARS_ANIM_IDLE = 0;
	private static final int TOOLBARS_ANIM_SHOWING = 1;
	private static final int TOOLBARS_ANIM_HIDING = 2;

	/**
	 * Must be set before showHideToolbars runs, since it is read without a null check; touches,
	 * clicks and message 3 set it.
	 */
	private Date mLastTouchTime = null;
	private Handler mTimerHandler = new Handler();
	/**
	 * Re-posts itself every second while the fragment is started, so the header hides about five
	 * seconds after the last touch; onStop removes it.
	 */
	private Runnable mToolbarsTimerTask = new Runnable() {
		@Override
		public void run() {
			showHideToolbars();
			mTimerHandler.postDelayed(mToolbarsTimerTask, 1000);
		}
	};

	/**
	 * Holds one of the TOOLBARS_ANIM_* values so that toggleToolbars starts no new fade while one
	 * is running.
	 */
	private int toggleToolbarsAnimation = TOOLBARS_ANIM_IDLE;

	private Handler mUiHandler = new UIHandler(this);

	/**
	 * Lets camera code on any thread post a numbered message; after onDestroy mUiHandler is null
	 * and messages are dropped.
	 */
	@Override
	public void postUiMessage(final int what, final Object value) {

		if(mUiHandler != null){

			Message message = new Message();
			message.what = what;
			message.obj = value;

			mUiHandler.sendMessage(message);

		}
	}

	/**
	 * Holds the fragment weakly so that a queued message does not keep a destroyed fragment alive;
	 * such messages are ignored once it is collected.
	 */
	private static class UIHandler extends Handler {

		private final WeakReference<CamerasGroupViewFragment> mFragment;

		public UIHandler(CamerasGroupViewFragment fragment) {
			mFragment = new WeakReference<CamerasGroupViewFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {

			CamerasGroupViewFragment fragment = mFragment.get();

			if(fragment != null){

				switch (msg.what) {

					// Asks every camera's manager to refresh its mode.
					case 2:

						for(int i=0; i<fragment.mCameras.size(); i++){

							fragment.mCameras.get(i).getManager().updateCameraMode();

						}

						break;

					// msg.obj must be a Camera from this group; its slot loses the loader and
					// retry views and the toolbar timer starts with a fresh touch time.
					case 3:

						fragment.mLastTouchTime = new Date();
						fragment.mToolbarsTimerTask.run();

						String cameraId = ((Camera)msg.obj).getId();

						int index = fragment.getCameraIndexFromCameraId(cameraId);

						fragment.hideLoader(index);
						fragment.hideRetry(index);

						break;

					// Each camera that is not playing loses its surface view and gets a resume
					// button.
					case 8:

						for(int i=0; i<fragment.mCameras.size(); i++){

							if(fragment.mCameras.get(i).getManager().isPlaying() == false){

								fragment.removeSurfaceView(i);
								fragment.showRetry(i, VTAG_RESUME_AND_CONNECT);

							}

						}

					default:

						break;

				}

			}

		}

	}

	/**
	 * Captures the slot's camera so that a double tap selects that camera.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		Camera camera;

		public MyGestureListener(Camera camera){

			super();
			this.camera = camera;

		}
	    /**
	     * Returning true claims the gesture from its first event; without it the detector would
	     * not see the following taps and no double tap would be reported.
	     */
	    @Override
	    public boolean onDown(MotionEvent e) {

			return true;
	    }

		@Override
		public boolean onDoubleTap(MotionEvent e) {

			mActivityListener.startCameraFromGroup(camera);

			return true;

		}

	}

	/**
	 * Filled in onResume only for slots that hold a camera.
	 */
	private GestureDetector[] mDetectors = new GestureDetector[4];

	@Override
	public int getPane() {

		return R.id.land_pane_center;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_cameras_group_view, container, false);
		super.onCreateView(v);

		onCreate(savedInstanceState, v);

		return v;

	}

	/**
	 * Reports true only when the landscape layout is not in use.
	 */
	@Override
	protected boolean prepHeaderLeftButton(ImageView button) {

		if(useLandscapeLayout() == false){

			return true;

		}

		return false;

	}

	@Override
	protected boolean prepHeaderRightButton(ImageView button) {

		return false;

	}

	public interface OnCameraSelectedFromGroupListener {

		public void startCameraFromGroup(Camera camera);

	}

	/**
	 * Called from onCreateView after inflation; the activity's intent must carry a serialized
	 * CamerasGroup under "group", and its camera list sets how many slots are used.
	 */
	private void onCreate(Bundle savedInstanceState, View v) {

		setUiContents(v);

		mGroup = (CamerasGroup)getIntent().getSerializableExtra("group");
		mCameras = mGroup.getCameras();

		setupModalHeader(v, mGroup.getName());

	}

	/**
	 * The host activity must implement OnCameraSelectedFromGroupListener, otherwise attaching
	 * fails with a ClassCastException naming the activity.
	 */
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		try {

			mActivityListener = (OnCameraSelectedFromGroupListener) activity;

		} catch (ClassCastException e) {

			throw new ClassCastException(activity.toString() + " must implement OnCameraSelectedFromGroupListener");

		}

	}

	@Override
	public void onResume() {

		super.onResume();

		// Read again on each resume, so a changed OpenGL test result affects the next surface
		// views created.
		openGLTestResult = AppPreferences.canUseOpenGL();

		registerNotification(CameraManager.CoviaApiRequest.GET_CAMERA_MODE, new CameraManager.PersistentCodeBlock() {
			@Override
			public void onSuccess(CameraManager.CoviaApiRequest request, final CameraManagerImpl manager) {
				String cameraId = manager.getCameraId();
				final int index = getCameraIndexFromCameraId(cameraId);
				LoggingAndAnalytics.log(TAG, "GET_CAMERA_MODE onSuccess for camera # " + index + ": " + cameraId);
				// A paused camera gets a resume button instead of video; otherwise the camera
				// starts now, or once its manager stops reporting that it is starting.
				if (manager.isPaused()) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							removeSurfaceView(index);
							showRetry(index, VTAG_RESUME_AND_CONNECT);
						}
					});
				} else if (manager.isStarting() == false){
					startCamera(manager, index);
				} else {
					LoggingAndAnalytics.log(Log.WARN, TAG, "startCamera postponed; camera is already starting...");
					// Polls once per second on the callback's thread until the manager leaves the
					// starting state, then starts the camera.
					while (manager.isStarting()) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					startCamera(manager, index);
				}
			}

			@Override
			public void onFailure(CameraManager.CoviaApiRequest request, final CameraManagerImpl manager) {

				String cameraId = manager.getCameraId();
				final int index = getCameraIndexFromCameraId(cameraId);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showRetry(index, VTAG_RECONNECT);
					}
				});
			}
		});

		registerNotification(CameraManager.CoviaApiRequest.SET_CAMERA_MODE, new CameraManager.PersistentCodeBlock() {
			@Override
			public void onSuccess(CameraManager.CoviaApiRequest request, CameraManagerImpl manager) {

				String cameraId = manager.getCameraId();

				final int index = getCameraIndexFromCameraId(cameraId);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startCamera(index);
					}
				});

			}

			@Override
			public void onFailure(CameraManager.CoviaApiRequest request, CameraManagerImpl manager) {

				String cameraId = manager.getCameraId();

				int index = getCameraIndexFromCameraId(cameraId);

				showRetry(index, VTAG_RESUME_AND_CONNECT);

			}
		});

		// Declared outside the loop so the second loop resumes at the first empty slot: with two
		// cameras, slots 2 and 3 get their loader and retry views hidden.
		int i;

		for(i=0; i<mCameras.size(); i++){

			startCamera(i);

			mDetectors[i] = new GestureDetector(getActivity(), new MyGestureListener(mCameras.get(i)));

		}

		for(; i<4; i++){

			hideLoader(i);
			hideRetry(i);

		}

		AppUtils.showToast(getActivity(), getString(R.string.double_tap_to_select));

	}

	/**
	 * The surface view is created on the UI thread, while the manager is set up at once on the
	 * calling thread, so the two steps are not ordered against each other.
	 */
	private void startCamera(final CameraManagerImpl manager, final int index) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				createSurfaceView(index);
			}
		});
		manager.setupForLiveViewInGroup(CamerasGroupViewFragment.this);
	}

	@Override
	public void onPause() {

		super.onPause();

		// Surface views go first, so each manager has lost its view before it is disconnected.
		for(int i=0; i<mCameras.size(); i++) {

			removeSurfaceView(i);

			if(mCameras.get(i).getManager().isPlaying()){

				mCameras.get(i).getManager().disconnect();

			}

		}

	}

	@Override
	public void onStop() {

		super.onStop();

		mTimerHandler.removeCallbacks(mToolbarsTimerTask);

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		mUiHandler = null;

	}

	private View getLoaderView(int index) {

		return getView().findViewById(mLoaderViews[index]);

	}

	/**
	 * Showing the loader also hides the slot's retry button, so a slot never shows both.
	 */
	private void showLoader(int index) {

		getLoaderView(index).setVisibility(View.VISIBLE);
		hideRetry(index);

	}

	private void hideLoader(int index) {

		getLoaderView(index).setVisibility(View.GONE);

	}

	private View getRetryView(int index) {

		return getView().findViewById(mRetryViews[index]);
	}

	/**
	 * The action and index tags let the one shared onClick tell which slot was tapped and what to
	 * do.
	 */
	private void showRetry(int index, String action) {

		View retryView = getRetryView(index);

		retryView.setVisibility(View.VISIBLE);
		retryView.setTag(R.id.tag_action, action);
		retryView.setTag(R.id.tag_index, index);
		retryView.setOnClickListener(this);

		hideLoader(index);

	}

	private void hideRetry(int index) {

		getRetryView(index).setVisibility(View.GONE);

	}

	/**
	 * Registers this fragment as the camera's container and shows the loader before asking for the
	 * mode.
	 */
	protected void startCamera(int index) {

		Camera camera = mCameras.get(index);

		camera.getManager().setCameraContainer(this);
		showLoader(index);
		camera.getManager().updateCameraMode();

	}

	/**
	 * Linear search by id; returns -1 when no camera in the group has that id.
	 */
	private int getCameraIndexFromCameraId(String cameraId) {

		for(int i=0; i<mCameras.size(); i++){

			if(mCameras.get(i).getId().equals(cameraId)){

				return i;

			}

		}

		return -1;

	}

	/**
	 * Each video layout is tagged with its slot index so that onTouch can find the matching
	 * gesture detector.
	 */
	protected void setUiContents(View v){

		for(int i=0; i<4; i++){

			mVideoLayouts.add(i, (RelativeLayout)v.findViewById(mVideoLayoutViews[i]));
			v.findViewById(mVideoLayoutViews[i]).setTag(R.id.tag_index, i);
			v.findViewById(mVideoLayoutViews[i]).setOnTouchListener(this);

		}

		v.setOnClickListener(this);

		mBtnMaximize = v.findViewById(R.id.ui_btn_maximize);
		mBtnMaximize.setOnClickListener(this);

	}

	/**
	 * Any old view in the slot is removed first, so a slot holds at most one surface view.
	 */
	private void createSurfaceView(int index) {

		removeSurfaceView(index);

		CameraSurfaceViewInterface cameraSurfaceView;

		if(openGLTestResult == 1) {

			cameraSurfaceView = new CameraGLSurfaceView(this, mCameras.get(index), getActivity());

		}else {

			cameraSurfaceView = new CameraSurfaceView(this, mCameras.get(index));

		}

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The display size passed is half the screen in each direction, one grid cell.
		cameraSurfaceView.setDisplaySize(dm.widthPixels / 2, dm.heightPixels / 2);

		Resolution r = new Resolution(CameraConnect.CVBM_RESOLUTION._640x360);

		int videoWidth = r.width;
		int videoHeight = r.height;

		cameraSurfaceView.setVideoSize(videoWidth, videoHeight);

		// The view fills the cell's height unless that makes it too wide. For 16:9 video on a
		// 1080x1920 screen the cell is 540x960, the height gives a width of 1707, which exceeds
		// 540, so the width becomes 540 and the height round(540/1.778) = 304.
		float videoAspectRatio = (float)videoWidth / (float)videoHeight;

		int view_height = dm.heightPixels / 2;
		int view_width = Math.round((float)view_height * videoAspectRatio);

		if(view_width > dm.widthPixels / 2){

			view_width = dm.widthPixels / 2;
			view_height = Math.round((float)view_width / videoAspectRatio);

		}

		cameraSurfaceView.setViewSize(view_width, view_height);

		mVideoLayouts.get(index).addView((View) cameraSurfaceView);

		cameraSurfaceView.onResume();

		// The manager gets the new view only after it is in the layout and resumed.
		mCameras.get(index).getManager().setSurfaceView(cameraSurfaceView);

		((View)cameraSurfaceView).setOnTouchListener(this);
		mCameraSurfaceViews.put(index, cameraSurfaceView);

	}

	/**
	 * Undoes createSurfaceView: the manager loses the view first, then the view is paused and
	 * removed from the slot.
	 */
	private void removeSurfaceView(int index) {

		if(mCameraSurfaceViews.get(index) != null) {

			mCameras.get(index).getManager().setSurfaceView(null);
			mCameraSurfaceViews.get(index).onPause();
			mCameraSurfaceViews.remove(index);
			mVideoLayouts.get(index).removeAllViews();

		}

	}

	@Override
	public void onClick(View clickedView) {

		// The maximize button toggles full screen: inside the full-screen activity it returns to
		// the previous one, otherwise it opens that activity with the same group.
		if(clickedView.equals(mBtnMaximize)){

			if(getActivity() instanceof CamerasGroupViewFSActivity){

				getACActivity().popActivityStack();

			}else{

				startActivityWithExtra(CamerasGroupViewFSActivity.class, "group", mGroup);

			}

		}else if(VTAG_RESUME_AND_CONNECT.equals(clickedView.getTag(R.id.tag_action))){  // sub-view buttons

			// The retry button's tag_index tag, set in showRetry, gives the slot.
			int index = (Integer)clickedView.getTag(R.id.tag_index);

			mCameras.get(index).getManager().unpause();

			showLoader(index);

		}else if(VTAG_RECONNECT.equals(clickedView.getTag(R.id.tag_action))){

			int index = (Integer)clickedView.getTag(R.id.tag_index);
			startCamera(index);

		}else{ // handle touches outside subviews

			mLastTouchTime = new Date();
			showHideToolbars();

		}

	}

	/**
	 * Every touch resets the idle timer; only touches on tagged slot layouts with a camera reach a
	 * detector, and unhandled touches return false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		mLastTouchTime = new Date();
		showHideToolbars();

		if(v.getTag(R.id.tag_index) != null){

			int i = (Integer)v.getTag(R.id.tag_index);

			if(mDetectors[i] != null){ // null if no camera is assigned to this subview

				if(mDetectors[i].onTouchEvent(event)){

					return true;

				}

			}

		}

		return false;

	}

	private void showHideToolbars() {

		// Integer division drops partial seconds: 5.9 seconds counts as 5 and keeps the header
		// shown, 6.2 counts as 6 and hides it.
		long secondsElapsedSinceTouch = ((new Date()).getTime() - mLastTouchTime.getTime()) / 1000;

		if (secondsElapsedSinceTouch > 5){

			toggleToolbars(false);

		}else{

			toggleToolbars(true);

		}
	}

	/**
	 * Acts only when no fade is running, shows only a GONE header and hides only a VISIBLE one, so
	 * repeated calls each second do nothing once the header is settled.
	 */
	private void toggleToolbars(boolean show) {

		if(toggleToolbarsAnimation == TOOLBARS_ANIM_IDLE) {

			if(getView() == null) {

				toggleToolbarsAnimation = TOOLBARS_ANIM_IDLE;

				return;

			}

			if (show && getView().findViewById(R.id.ui_cameras_group_header).getVisibility() == View.GONE) {

				toggleToolbarsAnimation = TOOLBARS_ANIM_SHOWING;

				AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
				fadeIn.setDuration(800);
				fadeIn.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						toggleToolbarsAnimation = TOOLBARS_ANIM_SHOWING;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						toggleToolbarsAnimation = TOOLBARS_ANIM_SHOWING;
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						// Visibility changes only when the fade ends, so while fading in the
						// header still reads as GONE and the idle state is what stops a second
						// fade.
						toggleToolbarsAnimation = TOOLBARS_ANIM_IDLE;

						if(getView() != null) {

							getView().findViewById(R.id.ui_cameras_group_header).setVisibility(View.VISIBLE);

						}

					}
				});

				getView().findViewById(R.id.ui_cameras_group_header).startAnimation(fadeIn);

			} else if (!show && getView().findViewById(R.id.ui_cameras_group_header).getVisibility() == View.VISIBLE) {

				toggleToolbarsAnimation = TOOLBARS_ANIM_HIDING;

				AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setDuration(800);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

						toggleToolbarsAnimation = TOOLBARS_ANIM_IDLE;

						if(getView() != null) {

							getView().findViewById(R.id.ui_cameras_group_header).setVisibility(View.GONE);

						}
					}
				});

				getView().findViewById(R.id.ui_cameras_group_header).startAnimation(fadeOut);

			}

		}


	}

	@Override
	public void onCameraChange(int eventId) {

		// eventId is used as the position in CVBM_CHANGE_EVENT's value order; only MODE events are
		// acted on.
		CameraConnect.CVBM_CHANGE_EVENT event = CameraConnect.CVBM_CHANGE_EVENT.values()[eventId];

		switch(event){

			case MODE:

				if(mUiHandler != null){

					mUiHandler.sendEmptyMessage(2);

				}

				break;

			default:

				break;

		}

	}

	@Override
	public void onCameraConnectionFailed() {

		// A failed connection is handled like a mode change: message 2 makes every camera refresh
		// its mode.
		if(mUiHandler != null){  // called when the camera connection fails

			mUiHandler.sendEmptyMessage(2);

		}

	}

}
