/*
 * Receives push registration and message callbacks from the GCM base service. On registration it
 * sends the device token with app and device details to the server through Api. If a different
 * token was stored before, that token is unregistered first. onMessage reads a numeric code and an
 * optional camera JSON, then picks an event name, text and icon. When the latest activity is a
 * dialog listener, it also shows an in-app dialog on the UI thread. It then posts a system
 * notification keyed by the code, attaching a sound only while the open camera's alarm flag is
 * clear. Codes 100 and above also refresh cameras, and some disconnect the open camera or log out.
 */
package com.evnodex.monitor;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.evnodex.monitor.activities.CameraViewActivity;
import com.evnodex.monitor.activities.CamerasList;
import com.evnodex.monitor.api.ACJsonHttpResponseHandler;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.api.covia.jni.CameraConnect;
import com.evnodex.monitor.fragments.ACFragment;
import com.evnodex.monitor.fragments.CameraViewFragment;
import com.evnodex.monitor.fragments.ChangePasswordFragment;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.util.AppUtils;
import com.evnodex.monitor.util.LoggingAndAnalytics;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService()
	{
		// Hands the sender ID read from the app config to the base service.
		super(AppPreferences.getConfig(AppPreferences.CONFIG_SENDER_ID));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Called when the device creates the service
	}

	@Override
	protected void onRegistered(Context context, String registrationID) {

		// When a non-empty stored ID differs from the new one, the old token is unregistered on
		// the server before the new token is registered.
		String storedRegID = AppPreferences.getGCMRegistrationID();
		// There is something stored, but it's a different ID
		if (!storedRegID.equals("") && !storedRegID.equals(registrationID))
			onUnregistered(context, storedRegID);

		// Both stay null if the package lookup fails, and are then put into the map as null
		// values.
		String version = null;
		String appname = null;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The version is saved in preferences as well as being sent in the request.
			AppPreferences.setGCMApplicationVersion(pInfo.versionName);
			appname = pInfo.packageName;
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		String deviceuid = Build.SERIAL;
		String devicename = Build.MANUFACTURER + " " + Build.PRODUCT;
		String devicemodel = Build.MODEL;
		String deviceversion = Build.VERSION.RELEASE;

		// Initial capacity 12 matches the twelve keys put below.
		Map<String, String> params = new HashMap<String, String>(12);

		params.put("task", "register");
		params.put("appname", appname);
		params.put("appversion", version);
		params.put("deviceuid", deviceuid);
		params.put("devicetoken", registrationID);
		params.put("devicename", devicename);
		params.put("devicemodel", devicemodel);
		params.put("deviceversion", deviceversion);
		params.put("pushbadge", "enabled");
		params.put("pushalert", "enabled");
		params.put("pushsound", "enabled");
		params.put("clientid", ""+AppPreferences.getClientId());

		LoggingAndAnalytics.log("GCMBaseIntentService", "Registering on remote server: " + registrationID);

		Api.pushRegister(params);
	}

	@Override
	protected void onUnregistered(Context context, String registrationID) {

		// Unregistering needs only the task and the token being dropped.
		Map<String, String> params = new HashMap<String, String>(12);

		params.put("task", "unregister");
		params.put("devicetoken", registrationID);

		LoggingAndAnalytics.log("GCMBaseIntentService", "Unregistering on remote server: " + registrationID);

		Api.pushUnregister(params);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		LoggingAndAnalytics.serviceStart(context);

		int code;

		// A missing or non-numeric "code" extra ends handling with no notification, because
		// Integer.valueOf with null or bad text throws NumberFormatException.
		try {
			code = Integer.valueOf(intent.getStringExtra("code"));
		}
		catch (NumberFormatException e) {
			return;
		}

		try {
			Camera camera = null;
			String camera_id = null;
			String title = "";

			// A camera already stored under the payload ID is preferred; otherwise a new Camera is
			// built from the JSON name. The title is the camera name, or the app name when there
			// is no camera extra.
			if (intent.hasExtra("camera")) {
				String camera_json = intent.getStringExtra("camera");
				JSONObject cameraObject = new JSONObject(camera_json);

				// A missing "id" or "name" throws JSONException, caught at the end, so no
				// notification is posted.
				camera_id = cameraObject.getString("id");

				if (AppPreferences.getCameraById(camera_id) != null)
					camera = AppPreferences.getCameraById(camera_id);
				else
					camera = new Camera(camera_id, cameraObject.getString("name"));

				if (camera == null)
					return;

				title = camera.getName();
			}
			else
				title = ACApplication.self.getString(R.string.app_name);

			int icon = 0;
			Uri soundUri = null;

			final String name;
			String message;
			boolean manageCamera = false;

			// In-app dialogs are only possible when the most recently tracked activity implements
			// the dialog listener.
			if (ACApplication.mLatestActivity instanceof ACFragment.ACActivityDialogListener)
				manageCamera = true;

			final ACFragment.ACActivityDialogListener activity = manageCamera ? (ACFragment.ACActivityDialogListener) ACApplication.mLatestActivity : null;
			// True when the payload has no camera, no camera is open, or a different one is open.
			// For example, payload id "7" with camera "7" open gives false, so the sensor dialogs
			// below are skipped.
			boolean isNotOpenCamera = camera_id == null || (CameraViewFragment.sharedCamera() == null || !CameraViewFragment.sharedCamera().getId().equals(camera_id));
			manageCamera = manageCamera && isNotOpenCamera;

			// Effectively final copy so the Runnables below can capture the camera.
			final Camera cam = camera;

			// Sensor events are matched by ordinals of CVBM_SENSOR_EVENT, so reordering that enum
			// changes which push code maps to which event.
			if (code == CameraConnect.CVBM_SENSOR_EVENT.NO_MOVEMENT_WARNING.ordinal()) {
				name = "no_movement_warning";
				message = ACApplication.self.getString(R.string.no_movement_detected);
				icon = R.drawable.ic_no_movement_notify;

				if (manageCamera)
				{
					// onMessage runs on the service's worker thread, so dialogs are posted to the
					// activity's UI thread.
					ACApplication.mLatestActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						activity.getDialog().showNoMovement(cam, false, true);
						}
					});


				}

			} else if (code == CameraConnect.CVBM_SENSOR_EVENT.NO_MOVEMENT.ordinal()) {
				name = "no_movement";
				message = ACApplication.self.getString(R.string.no_movement_detected);
				icon = R.drawable.ic_no_movement_notify;

				if (manageCamera)
				{
					ACApplication.mLatestActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						activity.getDialog().showNoMovement(cam, true, true);
						}
					});
				}

			} else if (code == CameraConnect.CVBM_SENSOR_EVENT.LOW_BATTERY.ordinal()) {
				name = "low_battery";
				message = ACApplication.self.getString(R.string.low_battery);
				icon = R.drawable.ic_low_battery_notify;

				if (manageCamera)
				{
					ACApplication.mLatestActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						activity.getDialog().showLowBattery(cam.getName(), true);
						}
					});
				}

			} else if (code == CameraConnect.CVBM_SENSOR_EVENT.ON_BATTERY.ordinal()) {
				name = "on_battery";
				message = ACApplication.self.getString(R.string.camera_running_on_battery);
				icon = R.drawable.ic_low_battery_notify;

				if (manageCamera)
				{
					ACApplication.mLatestActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						activity.getDialog().showOnBattery(cam.getName(), true);
						}
					});
				}
			} else if (code == CameraConnect.CVBM_SENSOR_EVENT.SENSOR_PAD_CONNECTED.ordinal()) {
				name = "sensor_pad_connected";
				message = ACApplication.self.getString(R.string.sensor_pad_connected);
				icon = R.drawable.ic_no_movement_notify;

				if (manageCamera)
				{
					ACApplication.mLatestActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						activity.getDialog().showSensorPad(cam.getName(), true, true);
						}
					});
				}
			} else if (code == CameraConnect.CVBM_SENSOR_EVENT.SENSOR_PAD_DISCONNECTED.ordinal()) {
				name = "sensor_pad_disconnected";
				message = ACApplication.self.getString(R.string.sensor_pad_not_connected);
				icon = R.drawable.ic_no_movement_notify;

				if (manageCamera)
				{
					ACApplication.mLatestActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						activity.getDialog().showSensorPad(cam.getName(), false, true);
						}
					});
				}
			} else if (code == 100) {
				name = "guest_enabled";
				message = ACApplication.self.getString(R.string.you_have_been_enabled_as_a_guest_on_the_camera);
				icon = R.drawable.ic_stat_notify;

				// These dialogs check only that activity is set, not manageCamera, so they also
				// show while the same camera is open.
				if (activity != null) {
					ACApplication.mLatestActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						activity.getDialog().showGeneral(ACApplication.self.getString(R.string.enabled), String.format("%s '%s'.", ACApplication.self.getString(R.string.you_have_been_enabled_as_a_guest_on_the_camera), cam.getName()));
						}
					});
				}

			} else if (code == 101) {
				name = "guest_disabled";
				message = ACApplication.self.getString(R.string.you_have_been_disabled_as_a_guest_on_the_camera);
				icon = R.drawable.ic_warning_notify;

				if (activity != null) {
					ACApplication.mLatestActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						activity.getDialog().showGeneral(ACApplication.self.getString(R.string.disabled), String.format("%s '%s'.", ACApplication.self.getString(R.string.you_have_been_disabled_as_a_guest_on_the_camera), cam.getName()));
						}
					});
				}

			} else if (code == 102) {
				name = "user_added";
				message = ACApplication.self.getString(R.string.you_have_been_added_as_a_user_on_the_camera);
				icon = R.drawable.ic_stat_notify;

				if (activity != null) {
					ACApplication.mLatestActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						activity.getDialog().showGeneral(ACApplication.self.getString(R.string.added), String.format("%s '%s'.", ACApplication.self.getString(R.string.you_have_been_added_as_a_user_on_the_camera), cam.getName()));
						}
					});
				}

			} else if (code == 103) {
				name = "user_removed";
				message = ACApplication.self.getString(R.string.you_have_been_removed_as_a_user_on_the_camera);
				icon = R.drawable.ic_warning_notify;

				if (activity != null) {
					ACApplication.mLatestActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						activity.getDialog().showGeneral(ACApplication.self.getString(R.string.removed), String.format("%s '%s'.", ACApplication.self.getString(R.string.you_have_been_removed_as_a_user_on_the_camera), cam.getName()));
						}
					});
				}

			} else if (code == 104) {
				// When this static flag is set, the push is consumed silently and the flag is
				// reset. Each set flag therefore swallows exactly one password-changed push.
				if (ChangePasswordFragment.passwordChanged)
				{
					ChangePasswordFragment.passwordChanged = false;
					return;
				}

				name = "password_changed";
				message = ACApplication.self.getString(R.string.your_password_has_been_changed_);
				icon = R.drawable.ic_warning_notify;

			} else {
				// Unknown codes are logged as analytics errors and produce no notification.
				LoggingAndAnalytics.logEvent("GCMBaseIntentService", "Unknown notification code received from GCM: " + code, LoggingAndAnalytics.ANALYTICS_CATEGORY.notifications, LoggingAndAnalytics.ANALYTICS_ACTION.error_occurred, "unknown_code=" + code);
				return;
			}

			LoggingAndAnalytics.setCustomDimension(LoggingAndAnalytics.ANALYTICS_DIMENSION.notification_origin, "push");
			LoggingAndAnalytics.logEvent("GCMBaseIntentService", "Received notification: [" + code + "] " + name, LoggingAndAnalytics.ANALYTICS_CATEGORY.notifications, LoggingAndAnalytics.ANALYTICS_ACTION.receive, name, 0L);

			// The warning is posted under the NO_MOVEMENT code, so the two share one notification
			// ID and replace each other.
			if (code == CameraConnect.CVBM_SENSOR_EVENT.NO_MOVEMENT_WARNING.ordinal())
				code = CameraConnect.CVBM_SENSOR_EVENT.NO_MOVEMENT.ordinal();

			// Tapping the notification opens CameraViewActivity through a PendingIntent with
			// request code 0 and no flags or extras.
			Intent notificationIntent = new Intent(context, CameraViewActivity.class);

			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher)).setSmallIcon(icon).setContentTitle(title).setContentText(message).setContentIntent(pendingIntent);

			// Stays 0 for the default notification sound, so the flag-clearing Runnable then runs
			// on the next pass of the main loop.
			long duration = 0;

			// A sound is attached only when no camera is open or its alarm flag is clear;
			// otherwise the notification posts without sound. Setting the flag here keeps further
			// pushes silent until the delayed Runnable clears it.
			if (CameraViewFragment.sharedCamera() == null || !CameraViewFragment.sharedCamera().getManager().isAlarmPlaying()) {
				if (CameraViewFragment.sharedCamera() != null)
					CameraViewFragment.sharedCamera().getManager().setAlarmPlaying(true);

				// The code was remapped above, so the warning is told by its event name.
				if (name.equals("no_movement_warning")) {
					// The sound is addressed as a raw resource URI inside this package, and its
					// length sets the delay before the flag is cleared.
					soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + R.raw.motionwarning);
					duration = AppUtils.getSoundDuration(R.raw.motionwarning);
				} else if (code == CameraConnect.CVBM_SENSOR_EVENT.NO_MOVEMENT.ordinal()) {
					soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + R.raw.motionalarm);
					duration = AppUtils.getSoundDuration(R.raw.motionalarm);
				} else
					soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

				builder.setSound(soundUri);

				// Clear the alarm flag once the sound has finished, on the open camera whose flag
				// was set above. The main looper outlives this service's worker, which quits when
				// the intent is handled.
				final Camera openCamera = CameraViewFragment.sharedCamera();
				if (openCamera != null) {
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							openCamera.getManager().setAlarmPlaying(false);
						}
					}, duration);
				}

			}

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// The code doubles as the notification ID, so a repeat of the same event replaces the
			// earlier notification instead of adding another.
			notificationManager.notify(code, builder.build());

			// Only the account codes (100 to 104) reach this block, since the sensor ordinals are
			// compared with it.
			if (code >= 100) {
				// A CamerasList reloads its own list. Any other live activity fetches the user's
				// cameras through Api and stores them in preferences. activity is null unless the
				// latest activity is a dialog listener, so a CamerasList that is not one falls to
				// the second branch.
				if (activity instanceof CamerasList)
					ACApplication.mLatestActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((CamerasList) activity).reloadCameras(false);
						}
					});
				else if (ACApplication.mLatestActivity != null) {
					ACApplication.mLatestActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Api.getCamerasForUser(new ACJsonHttpResponseHandler() {
								@Override
								public void onCompleteSuccess() {

									// The response array replaces the stored cameras; a JSON error
									// there is only printed.
									JSONArray camerasJson = getResponseArray();
									try {
										AppPreferences.setCameras(camerasJson);
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}

								@Override
								public void onRecoverableFailure(
										Throwable recoverableThrowable) {
									// A recoverable failure re-issues the same request with this
									// same handler.
									Api.getCamerasForUser(this);

								}

								@Override
								public void onUnrecoverableFailure(
										Throwable unrecoverableThrowable) {

									unrecoverableThrowable.printStackTrace();

								}
							});
						}
					});
				}

				// Guest disabled, user removed and password changed each send a DISCONNECTED live
				// event to the open camera's manager.
				if ((code == 101 || code == 103 || code == 104) && CameraViewFragment.sharedCamera() != null)
					CameraViewFragment.sharedCamera().getManager().receivedInfo(CameraConnect.CVBM_LIVE_EVENT.DISCONNECTED.ordinal(), 182763);

				// A password change also logs the user out after the notification has been posted.
				if (code == 104)
					AppUtils.performLogout(ACApplication.self, true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onError(Context context, String errorId) {

	}
}
