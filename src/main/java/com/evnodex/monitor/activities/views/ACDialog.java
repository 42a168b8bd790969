/*
 * Builds the app's styled dialogs. Each show method picks a layout with setContentView, then hands
 * title, details, button texts and listeners to the private show, which fills fixed view ids and
 * displays the dialog. Two static fields track the latest no-movement and firmware dialogs, so
 * opening a new one dismisses the old. The no-movement dialog also plays an alarm through a
 * SoundPool, guarded by the camera manager's alarm-playing flag. dismiss stops that sound, clears
 * both static references and closes the window. setContentView has to come before the private
 * show, because show looks up its views in the current content.
 */
package com.evnodex.monitor.activities.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnodex.monitor.ACApplication;
import com.evnodex.monitor.R;
import com.evnodex.monitor.api.covia.CameraManager;
import com.evnodex.monitor.api.covia.CameraManagerImpl;
import com.evnodex.monitor.api.covia.jni.CameraConnect;
import com.evnodex.monitor.fragments.CameraSettingsFragment;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.util.AppUtils;
import com.evnodex.monitor.util.LoggingAndAnalytics;

public class ACDialog extends Dialog
{
	private static final String TAG = "ACDialog";

	/**
	 * Kept for SoundPool.load when a no-movement sound is loaded.
	 */
	private Context context;
	
	/**
	 * Each holds the most recent dialog of its kind. The next dialog of that kind dismisses it,
	 * and dismiss clears the field when it still points at the dismissed dialog.
	 */
	private static ACDialog latestNoMovementDialog = null;
	private static ACDialog latestFirmwareDialog = null;

	private SoundPool shortPlayer = null;
	/**
	 * Delay in milliseconds before the alarm flag is cleared after playback starts, measured from
	 * the sound resource.
	 */
	private long soundDuration;
	/**
	 * -1 means no sound stream has started. dismiss releases the pool whether or not a stream
	 * exists.
	 */
	private int streamId = -1;

	/**
	 * Set only by showNoMovement, so dismiss can clear that camera's alarm flag when it releases
	 * the sound.
	 */
	private Camera mCamera;
	
	public ACDialog(Context context) 
	{
		super(context);
		this.context = context;
		init();
	}

	public ACDialog(Context context, int theme) 
	{
		super(context, theme);
		this.context = context;
		init();
	}

	protected ACDialog(Context context, boolean cancelable, OnCancelListener cancelListener) 
	{
		super(context, cancelable, cancelListener);
		this.context = context;
		init();
	}

	/**
	 * Runs from every constructor, before any content is set; Android requires window features to
	 * be requested before the content view is added.
	 */
	private void init()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setCanceledOnTouchOutside(false);
	}

	/**
	 * No buttons are wired here, so the caller must dismiss it, as the firmware update flow does
	 * from its callbacks.
	 */
	public ACDialog showLoading()
	{
		setContentView(R.layout.notifications_loading);

		show();
		return this;
	}

	public ACDialog showGeneral(String title, String details)
	{
		return showGeneral(title, details, getContext().getString(R.string.ok));
	}

	public ACDialog showGeneral(String title, String details, String buttonText)
	{
		// With no listener passed, the single button just dismisses the dialog.
		setContentView(R.layout.notifications_camera_general);
		show(title, details, buttonText);
		return this;
	}
	
	public ACDialog showConfirmation(String title, String details, View.OnClickListener listener)
	{
		setContentView(R.layout.notifications_camera_general);
		((ImageView)findViewById(R.id.imageViewAlert)).setImageResource(R.drawable.notification_confirmation);
		// The OK button runs the given listener in place of the default dismiss, so the listener
		// has to close the dialog itself.
		show(title, details, getContext().getString(R.string.ok), listener, null, null);
		return this;
	}
	
	public ACDialog showPrompt(String title, String details, String buttonText, View.OnClickListener listener, 
			String buttonText2, View.OnClickListener listener2)
	{
		// A null second text selects the one-button layout, so listener2 is only wired when a
		// second button is present.
		if (buttonText2 == null)
			setContentView(R.layout.notifications_camera_general);
		else
			setContentView(R.layout.notifications_camera_general_two);

		((ImageView)findViewById(R.id.imageViewAlert)).setImageResource(R.drawable.notification_general_alert);
		show(title, details, buttonText, listener, buttonText2, listener2);
		return this;
	}
	
	public ACDialog showLowBattery(String cameraName)
	{
		return showLowBattery(cameraName, false);
	}
	
	public ACDialog showLowBattery(String cameraName, final boolean isPushNotification)
	{
		// Push notifications name the camera in quotes after the message, while local ones refer
		// to the current camera without a name; a null button text falls back to OK in show.
		setContentView(R.layout.notifications_camera_low_battery);
		String message;
		
		if (isPushNotification)
		{
			message = String.format("%s '%s'.", getContext().getString(R.string.low_battery_detected_for_the_camera), cameraName);
		}
		else
		{
			message = String.format("%s.", getContext().getString(R.string.current_camera_has_low_batteries));
		}

		show(getContext().getString(R.string.warning),
			message,
			null,
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Analytics record only locally raised notifications, not ones that came in by
					// push.
					if (!isPushNotification)
					LoggingAndAnalytics.logEvent(TAG, "Received notification: [1] low battery",
							LoggingAndAnalytics.ANALYTICS_CATEGORY.notifications, LoggingAndAnalytics.ANALYTICS_ACTION.receive, LoggingAndAnalytics.ANALYTICS_LABEL_LOW_BATTERY, 0);
					dismiss();
				}
			},
			null,
			null);

		return this;
	}
	
	public ACDialog showOnBattery(String cameraName)
	{
		return showOnBattery(cameraName, false);
	}
	
	public ACDialog showOnBattery(String cameraName, final boolean isPushNotification)
	{
		// Reuses the low-battery layout and differs only in message text and analytics label.
		setContentView(R.layout.notifications_camera_low_battery);

		String message;
		
		if (isPushNotification)
		{
			message = String.format("%s '%s'.", getContext().getString(R.string.camera_running_on_battery_for_the_camera), cameraName);
		}
		else
		{
			message = String.format("%s.", getContext().getString(R.string.current_camera_is_running_on_battery));
		}

		show(getContext().getString(R.string.warning),
			message,
			null,
			new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
					if (!isPushNotification)
					LoggingAndAnalytics.logEvent(TAG, "Received notification: [3] on_battery",
							LoggingAndAnalytics.ANALYTICS_CATEGORY.notifications, LoggingAndAnalytics.ANALYTICS_ACTION.receive, LoggingAndAnalytics.ANALYTICS_LABEL_ON_BATTERY, 0);
					dismiss();
				}
			},
			null,
			null);

		return this;
	}
	
	public ACDialog showSensorPad(String cameraName, final boolean connected, final boolean isPushNotification)
	{
		setContentView(R.layout.notifications_camera_no_movement);

		String title;
		String message;
		
		if (isPushNotification)
		{
			if (connected)
			{
				title = getContext().getString(R.string.sensor_pad_connected);
				message = String.format(
						"%s '%s'.",
						getContext().getString(R.string.sensor_pad_connected_for_the_camera),
						cameraName);
			}
			else
			{
				title = getContext().getString(R.string.sensor_pad_not_connected);
				message = String.format("%s '%s'.",
						getContext().getString(R.string.sensor_pad_disconnected_for_the_camera),
						cameraName);
			}
		}
		else
		{
			// Only push notifications produce this dialog; otherwise it returns null without
			// showing, after the layout has already been set, so callers must handle a null
			// result.
			return null;
		}

		// Hidden rather than removed, so show still finds the view and wires its default listener.
		findViewById(R.id.ui_notif_btn_2).setVisibility(View.GONE);

		show(
			title,
			message,
			null,
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!isPushNotification)
					LoggingAndAnalytics.logEvent(TAG, "Received notification: [" + (connected ? 5 : 6) + "] " +
							(connected ? "sensor_pad_connected" : "sensor_pad_disconnected") + "",
							LoggingAndAnalytics.ANALYTICS_CATEGORY.notifications, LoggingAndAnalytics.ANALYTICS_ACTION.receive, (connected ? "sensor_pad_connected" : "sensor_pad_disconnected"), 0);
					dismiss();
				}
			},
			null,
			null);

		return this;
	}
	
	public ACDialog showCameraMutedWarning(final Camera camera)
	{
		// Reuses the firmware layout for its two Yes/No buttons.
		setContentView(R.layout.notifications_firmware_available);
		String title = getContext().getString(R.string.camera_muted);
		String message = getContext().getString(R.string.the_camera_speaker_is_muted__would_you_like_to_unmute_it_);

		show(title,
			message,
			getContext().getString(R.string.yes),
			new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					// Yes requests volume 90 and registers a callback that, on success, posts a UI
					// message to the center-pane fragment if it is a camera fragment; the dialog
					// closes without waiting for the result.
					camera.getManager().setCameraVolume(90);
					CameraManager.addNotificationCallback(CameraManager.CoviaApiRequest.SET_CAMERA_VOLUME, new CameraManager.SingleCodeBlock() {
						@Override
						public void onSuccess(CameraManager.CoviaApiRequest request, CameraManagerImpl manager) {
							Fragment f = ACApplication.mLatestActivity.getFragment(R.id.land_pane_center);
							if (f instanceof CameraSurfaceView.ACCameraFragment) {
								((CameraSurfaceView.ACCameraFragment)f).postUiMessage(4, 0);
							}
						}
					});
					dismiss();
				}
			},
			getContext().getString(R.string.no),
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
				}
			});
		return this;
	}
	
	public ACDialog showNoMovement(Camera camera, boolean alarm)
	{	
		return showNoMovement(camera, alarm, false);
	}
	
	public ACDialog showNoMovement(final Camera camera, final boolean alarm, final boolean isPushNotification)
	{
		// Dismissing the previous no-movement dialog also stops its sound and clears its camera's
		// alarm flag, if it owned a player, before the check below.
		if (latestNoMovementDialog != null)
		{
			latestNoMovementDialog.dismiss();
		}
		
		mCamera = camera;

		// The flag prevents overlapping alarms. It is set before the asynchronous load starts, so
		// a second dialog arriving during the load plays nothing.
		if (!camera.getManager().isAlarmPlaying())
		{
			int soundResId;
			
			if (alarm)
				soundResId = R.raw.motionalarm;
			else
				soundResId = R.raw.motionwarning;
			
			camera.getManager().setAlarmPlaying(true);
			
			soundDuration = AppUtils.getSoundDuration(soundResId);
			
			// A single-stream pool on the music stream; the sound plays only once loading
			// completes in the listener below.
			shortPlayer = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			shortPlayer.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
			{
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
				{
					// Status 0 means the load succeeded. It plays once at full volume on both
					// channels without looping, then clears the alarm flag after soundDuration so
					// a later dialog can sound again.
					if (status == 0)
					{
						streamId = soundPool.play(sampleId, 1, 1, 1, 0, 1.0f);
						Handler handler = new Handler();
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								camera.getManager().setAlarmPlaying(false);
							}
						}, soundDuration);
					}
				}
			});
			
			// Loading is asynchronous; playback begins in the listener above, not here.
			shortPlayer.load(context, soundResId, 1);
		}

		setContentView(R.layout.notifications_camera_no_movement);

		String title;
		String message;
		
		// Four combinations: push messages quote the camera's name, local ones refer to the
		// current camera, and alarm or warning picks the title and wording.
		if (isPushNotification)
		{
			if (alarm)
			{
				title = getContext().getString(R.string.alarm);
				message = String.format("%s '%s'. %s.",
						getContext().getString(R.string.no_movement_detected_for_sensor_pad_for_the_camera),
						camera.getName(),
						getContext().getString(R.string.pause_the_camera_to_stop_the_alarm_on_the_camera));
			}
			else
			{
				title = getContext().getString(R.string.warning);
				message = String.format("%s '%s'. %s.",
						getContext().getString(R.string.no_movement_detected_warning_for_sensor_pad_for_the_camera),
						camera.getName(),
						getContext().getString(R.string.pause_the_camera_to_stop_the_alarm_on_the_camera));
			}
		}
		else
		{
			if (alarm)
			{
				title = getContext().getString(R.string.alarm);
				message = String.format("%s. %s.", getContext().getString(R.string.current_camera_detects_no_movement),
						getContext().getString(R.string.pause_the_camera_to_stop_the_alarm_on_the_camera));
			}
			else
			{
				title = getContext().getString(R.string.warning);
				message = String.format("%s. %s.",
						getContext().getString(R.string.current_camera_detects_no_movement_warning),
						getContext().getString(R.string.pause_the_camera_to_stop_the_alarm_on_the_camera));
			}
		}

		show (title,
			message,
			getContext().getString(R.string.pause),
			new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					// The Pause button logs value 0 and pauses the camera, while the second button
					// logs value 1 and only dismisses. Both use the sensor event's ordinal as the
					// bracketed number, and neither logs for push notifications.
					if (!isPushNotification)
					LoggingAndAnalytics.logEvent(TAG, "Received notification: [" + (alarm ? CameraConnect.CVBM_SENSOR_EVENT.NO_MOVEMENT.ordinal() : CameraConnect.CVBM_SENSOR_EVENT.NO_MOVEMENT_WARNING.ordinal()) + "] no movement " +
							(alarm ? "detected" : "warning"),
							LoggingAndAnalytics.ANALYTICS_CATEGORY.notifications, LoggingAndAnalytics.ANALYTICS_ACTION.receive, (alarm ? "no_movement" : "no_movement_warning"), 0);
					camera.getManager().pause();
					dismiss();
				}
			},
			null,
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					if (!isPushNotification)
					LoggingAndAnalytics.logEvent(TAG, "Received notification: [" + (alarm ? CameraConnect.CVBM_SENSOR_EVENT.NO_MOVEMENT.ordinal() : CameraConnect.CVBM_SENSOR_EVENT.NO_MOVEMENT_WARNING.ordinal()) + "] no movement " +
							(alarm ? "detected" : "warning"),
							LoggingAndAnalytics.ANALYTICS_CATEGORY.notifications, LoggingAndAnalytics.ANALYTICS_ACTION.receive, (alarm ? "no_movement" : "no_movement_warning"), 1);
					dismiss();
				}
			});

		// Registered only after show, so the next no-movement dialog can replace this one.
		latestNoMovementDialog = this;

		return this;
	}	
	
	public ACDialog showFirmwareAvailable(final Camera camera, final Activity activity, final CameraSettingsFragment.UIHandler uiHandler)
	{
		// Only one firmware prompt stays open at a time.
		if (latestFirmwareDialog != null)
			latestFirmwareDialog.dismiss();

		try
		{
			setContentView(R.layout.notifications_firmware_available);
		}
		catch (NullPointerException e)
		{
			// If setting the content throws NullPointerException, the dialog is returned unshown
			// and is not registered as the latest firmware dialog.
			return this;
		}

		// A null title leaves the layout's own title text in place; the new version string is
		// formatted into the question.
		show(null,
			String.format(getContext().getString(R.string.is_available__would_you_like_to_install_it_now_), camera.getManager().getNewCameraVersionAvailable()),
			getContext().getString(R.string.yes),
			new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					LoggingAndAnalytics.logEventWithCamera(TAG, "Updating camera software",
							LoggingAndAnalytics.ANALYTICS_CATEGORY.camera, LoggingAndAnalytics.ANALYTICS_ACTION.update, "", camera);

					// The prompt closes first, then a loading dialog built on the activity stays
					// up until the update callback reports success or failure.
					dismiss();
					
					final ACDialog loadingDialog = new ACDialog(activity).showLoading();

					// Registered before installNewCameraVersion is started below, so the result
					// reaches this callback.
					CameraManager.addNotificationCallback(CameraManager.CoviaApiRequest.UPDATE_FIRMWARE, new CameraManager.SingleCodeBlock()
					{
						
						@Override
						public void onSuccess(CameraManager.CoviaApiRequest request, CameraManagerImpl manager)
						{
							// The loading dialog is closed inside the callback, while UI handler
							// and failure dialog work is posted through runOnUiThread.
							loadingDialog.dismiss();
							
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									uiHandler.newFirmwareInstalled();
								}
							});
						}
						
						@Override
						public void onFailure(CameraManager.CoviaApiRequest request, CameraManagerImpl manager)
						{
							loadingDialog.dismiss();
							
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									new ACDialog(activity)
											.showGeneral(
													activity.getString(R.string.firmware_update_failed),
													activity.getString(R.string.failed_to_update_the_camera_s_firmware_));
								}
							});
						}
					});

					camera.getManager().installNewCameraVersion();
				}
			},
			getContext().getString(R.string.no),
			new View.OnClickListener()
			{
				@Override 
				public void onClick(View v)
				{
					// Declining notifies the settings UI handler before the prompt closes.
					uiHandler.declineFirmwareUpdate();
					dismiss();
				}
			});

		latestFirmwareDialog = this;

		return this;
	}

	/**
	 * With no listeners given, the button or buttons only dismiss.
	 */
	private void show(final String title,
					  final String details,
					  String button1Text)
	{
		show(title, details, button1Text, null, null, null);
	}

	private void show(final String title,
						final String details,
						String button1Text,
						View.OnClickListener listener,
						String button2Text,
						View.OnClickListener listener2)
	{
		LoggingAndAnalytics.log(TAG, "ACDialog.show()");

		// A null title or details leaves the text the layout already has.
		if (title != null)
		{
			TextView text = (TextView)findViewById(R.id.textViewTitle);
			text.setText(title);
		}

		if (details != null)
		{
			TextView text = (TextView)findViewById(R.id.textViewDetails);
			text.setText(details);
		}

		// Used without a null check, so every layout passed through here must contain
		// ui_notif_btn_1.
		Button dialogButton = (Button)findViewById(R.id.ui_notif_btn_1);
		if (button1Text != null)
			dialogButton.setText(button1Text);
		else
			dialogButton.setText(getContext().getString(R.string.ok));

		// A passed listener replaces the default dismiss, so it is responsible for closing the
		// dialog.
		if (listener != null)
		{
			dialogButton.setOnClickListener(listener);
		}
		else
		{
			dialogButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
				}
			});
		}

		// The second button only exists in the two-button layouts
		Button dialogButton2 = (Button)findViewById(R.id.ui_notif_btn_2);
		if (dialogButton2 != null)
		{
			// A null text keeps whatever label the layout gives the second button.
			if (button2Text != null)
				dialogButton2.setText(button2Text);
			if (listener2 != null)
			{
				dialogButton2.setOnClickListener(listener2);
			}
			else
			{
				dialogButton2.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dismiss();
					}
				});
			}
		}

		show();
	}

	@Override
	public void show()
	{
		// A BadTokenException, thrown when the window cannot be attached, is printed, and show
		// returns without displaying instead of crashing.
		try
		{
			super.show();
		}
		catch (WindowManager.BadTokenException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void dismiss()
	{
		// Any exception during sound teardown is swallowed so the static references still get
		// cleared and the window still closes.
		try
		{
			// Clearing the alarm flag lets a later no-movement dialog play its sound again, also
			// when the sound never loaded or has not loaded yet.
			if (shortPlayer != null)
			{
				// streamId is still -1 if playback never began; the pool is released either way.
				shortPlayer.stop(streamId);
				shortPlayer.release();
				shortPlayer = null;
				if (mCamera != null)
				mCamera.getManager().setAlarmPlaying(false);
			}
		}
		catch (Exception e)
		{
		}

		// A dismissed dialog is no longer the latest one, so it does not keep its activity.
		if (latestNoMovementDialog == this)
			latestNoMovementDialog = null;
		if (latestFirmwareDialog == this)
			latestFirmwareDialog = null;

		try
		{
			// An IllegalArgumentException from closing the window is ignored, so dismiss can be
			// called when the window is no longer attached.
			super.dismiss();
		}
		catch (IllegalArgumentException e)
		{
		}
	}
}
