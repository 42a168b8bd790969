/*
 * Builds an in-app notification from a server JSON record. The record supplies a numeric id, a
 * creation time read as UTC, and, under message.aps, the camera and an event code. The code
 * indexes CameraConnect.CVBM_SENSOR_EVENT by ordinal, and that value picks both the display text
 * and a drawable. The text is a localized sentence followed by the camera's name in quotes.
 * Equality and hashing use only the id, while ordering uses the creation time.
 */
package com.evnodex.monitor.model;

import com.evnodex.monitor.ACApplication;
import com.evnodex.monitor.R;
import com.evnodex.monitor.api.covia.jni.CameraConnect;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ACNotification implements Comparable<ACNotification>, Serializable {

	private static final long	serialVersionUID	= 1882355696039597177L;

	private int									id;
	private Date								created;
	private Camera							camera;
	private int									code;

	/**
	 * Every instance shares this one formatter, fixed to UTC so that server times do not shift
	 * with the device's zone. SimpleDateFormat keeps mutable state, so parsing from several
	 * threads at once needs outside synchronisation.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	static {
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	};

	public ACNotification(JSONObject notificationJson) throws JSONException {
		// The id arrives as a string and goes through Integer.parseInt. A non-numeric id therefore
		// throws NumberFormatException, not JSONException.
		id = Integer.parseInt(notificationJson.getString("id"));
		try {
			// If the date fails to parse, created stays null and construction still succeeds.
			created = sdf.parse(notificationJson.getString("created"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		camera = new Camera(notificationJson.getJSONObject("message").getJSONObject("aps").getJSONObject("camera"));
		code = notificationJson.getJSONObject("message").getJSONObject("aps").getInt("code");
	}

	public int getId() {
		return id;
	}

	public Date getCreated() {
		return created;
	}

	public Camera getCamera() {
		return camera;
	}

	public int getCode() {
		return code;
	}

	@Override
	public boolean equals(Object another) {
		return (another != null && another instanceof ACNotification) ? getId() == ((ACNotification) another).getId() : false;
	}

	@Override
	public int hashCode() {
		return getId();
	}

	@Override
	public int compareTo(ACNotification notif) {
		// The arguments are reversed so that the newest notification sorts first: one created at
		// 10:00 comes before one created at 09:00. A null creation date on either side throws
		// here.
		return notif.getCreated().compareTo(getCreated());
	}

	public String getText() {
		// The code is used as an ordinal, so a code below zero or at or beyond the enum's size
		// throws ArrayIndexOutOfBoundsException. A value not handled below returns null.
		switch (CameraConnect.CVBM_SENSOR_EVENT.values()[code]) {
			case NO_MOVEMENT:
				return String.format("%s '%s'.", ACApplication.self.getString(R.string.no_movement_detected_for_sensor_pad_for_the_camera), camera.getName());
			case NO_MOVEMENT_WARNING:
				return String.format("%s '%s'.", ACApplication.self.getString(R.string.no_movement_detected_warning_for_sensor_pad_for_the_camera), camera.getName());
			case ON_BATTERY:
				return String.format("%s '%s'.", ACApplication.self.getString(R.string.camera_running_on_battery_for_the_camera), camera.getName());
			case LOW_BATTERY:
				return String.format("%s '%s'.", ACApplication.self.getString(R.string.low_battery_detected_for_the_camera), camera.getName());
			case SENSOR_PAD_CONNECTED:
				return String.format("%s '%s'.", ACApplication.self.getString(R.string.sensor_pad_connected_for_the_camera), camera.getName());
			case SENSOR_PAD_DISCONNECTED:
				return String.format("%s '%s'.", ACApplication.self.getString(R.string.sensor_pad_disconnected_for_the_camera), camera.getName());
		}
		return null;
	}

	/**
	 * Both battery events share one icon, and the four other handled events share the no-movement
	 * icon. An unhandled value returns 0.
	 */
	public int getImage() {
		switch (CameraConnect.CVBM_SENSOR_EVENT.values()[code]) {
			case NO_MOVEMENT:
				return R.drawable.notification_no_movement;
			case NO_MOVEMENT_WARNING:
				return R.drawable.notification_no_movement;
			case ON_BATTERY:
				return R.drawable.notification_low_battery;
			case LOW_BATTERY:
				return R.drawable.notification_low_battery;
			case SENSOR_PAD_CONNECTED:
				return R.drawable.notification_no_movement;
			case SENSOR_PAD_DISCONNECTED:
				return R.drawable.notification_no_movement;
		}
		return 0;
	}
}
