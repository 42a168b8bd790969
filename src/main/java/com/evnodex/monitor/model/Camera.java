/*
 * Holds a camera's identity, the current user's relation to it and the people attached to it. It
 * is built either locally from an id and an optional name, or from server JSON. The JSON
 * constructor reads the ownership-dependent data only when an ownership key is present. An owner
 * gets the guest list and a guest gets the owner record, and both get notification settings and
 * connected users. Equality and hashing use the id alone, and sorting puts owned cameras before
 * shared ones, then orders by name ignoring case.
 */
package com.evnodex.monitor.model;

import com.evnodex.monitor.ACApplication;
import com.evnodex.monitor.R;
import com.evnodex.monitor.api.covia.CameraManagerFactory;
import com.evnodex.monitor.api.covia.CameraManagerImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Camera implements Serializable, Comparable<Camera> {

	private static final long	serialVersionUID	= 966541407528589272L;

	public enum ConnectionMode {
		wifi, ap, na
	};

	public enum Ownership {
		owner, guest
	}

	private String										id;
	private String										name;
	private List<Guest>								guests;
	private List<ConnectedUser>				connectedUsers;
	private Ownership									ownership;
	private CameraSettings						settings;
	private Owner											owner;

	/**
	 * Every constructor leaves this at wifi; only setConnectionMode changes it.
	 */
	private ConnectionMode						connectionMode		= ConnectionMode.wifi;

	public Camera(String cameraId) {
		id = cameraId;
		// A camera made from an id alone takes the localized access-point label as its name.
		name = ACApplication.self.getString(R.string.access_point);
		ownership = Ownership.owner;
		guests = new ArrayList<>();
	}

	public Camera(String cameraId, String cameraName) {
		id = cameraId;
		name = cameraName;
		ownership = Ownership.owner;
		guests = new ArrayList<>();
	}

	public Camera(JSONObject cameraJson) throws JSONException {
		id = cameraJson.getString("id");
		name = cameraJson.getString("name");
		// Without an ownership key, only id and name are set. Ownership, settings, guests and
		// connectedUsers then stay null, getOwnership returns null and isMine is false.
		if (cameraJson.has("ownership")) {
			// Ownership.valueOf throws IllegalArgumentException for any text other than exactly
			// owner or guest.
			ownership = Ownership.valueOf(cameraJson.getString("ownership"));
			settings = new CameraSettings(cameraJson.getJSONObject("settings"));
			if (ownership == Ownership.owner) {
				guests = new ArrayList<>();
				JSONArray guestsJson = cameraJson.getJSONArray("guests");
				// org.json's getJSONArray throws JSONException when the key is missing or is not
				// an array, so an owner record must carry a guests array.
				if (guestsJson != null) {
					for (int i = 0; i < guestsJson.length(); i++) {
						JSONObject guestJson = guestsJson.getJSONObject(i);
						guests.add(new Guest(guestJson));
					}
				}
			}
			else if (ownership == Ownership.guest) {
				JSONObject ownerJson = cameraJson.getJSONObject("owner");
				owner = new Owner(ownerJson);
			}
			connectedUsers = new ArrayList<>();
			// This is read for both kinds of ownership, and like guests, the key must be present.
			JSONArray usersJson = cameraJson.getJSONArray("users_connected");
			if (usersJson != null) {
				for (int i = 0; i < usersJson.length(); i++) {
					JSONObject userJson = usersJson.getJSONObject(i);
					connectedUsers.add(new ConnectedUser(userJson));
				}
			}
		}
	}

	public CameraManagerImpl getManager() {
		return CameraManagerFactory.getManagerForCamera(this);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Ownership getOwnership() {
		return ownership;
	}

	/**
	 * Sums the device counts of all connected users, so users with 2 and 1 devices give 3, and no
	 * users give 0.
	 */
	public int getNumStreamingDevices() {
		int streamingNum = 0;
		for (ConnectedUser u : getConnectedUsers())
			streamingNum += u.getNumDevices();
		return streamingNum;
	}
	
	public List<ConnectedUser> getConnectedUsers() {
		if (connectedUsers == null)
			connectedUsers = new ArrayList<>(0);
		return connectedUsers;
	}

	public List<Guest> getGuests() {
		if (guests == null)
			guests = new ArrayList<>(0);
		return guests;
	}
	
	/**
	 * Matches by guest id through Guest.equals and returns the stored guest's flag, not the
	 * argument's. An unknown guest gives false.
	 */
	public boolean hasGuestEnabled(Guest guest) {
		for (Guest g : getGuests())
			if (g.equals(guest))
				return g.isEnabled();
		return false;
	}

	/**
	 * Marks the passed guest enabled before storing it, with no duplicate check. It writes to the
	 * field directly, so guests must already exist; that holds for the local constructors, for
	 * owner JSON and after getGuests.
	 */
	public void addGuest(Guest guest) {
		guest.setEnabled();
		guests.add(guest);
	}

	/**
	 * Removes only the first guest with a matching id.
	 */
	public void removeGuest(Guest guest) {
		for (Iterator<Guest> it = getGuests().iterator(); it.hasNext();) {
			Guest g = it.next();
			if (g.equals(guest)) {
				it.remove();
				break;
			}
		}
	}


	public Owner getOwner() {
		return owner;
	}

	public CameraSettings getSettings() {
		return settings;
	}

	public void setConnectionMode(ConnectionMode mode) {
		connectionMode = mode;
	}

	public ConnectionMode getConnectionMode() {
		return connectionMode;
	}
	
	public boolean isMine(){
		return getOwnership()==Ownership.owner;
	}

	/**
	 * Per-camera switches for push and email notifications. Each NotificationSettings name doubles
	 * as the JSON key read in the constructor, so renaming a constant changes the key expected
	 * from the server.
	 */
	public static class CameraSettings implements Serializable {

		private static final long	serialVersionUID	= 6459862319588251904L;

		boolean										isPushEnabled;

		boolean										isPushMovementEnabled;

		boolean										isPushLowBatteryEnabled;

		boolean										isPushOnBatteryEnabled;

		boolean										isEmailEnabled;

		boolean										isEmailMovementEnabled;

		boolean										isEmailLowBatteryEnabled;

		boolean										isEmailOnBatteryEnabled;

		/**
		 * All eight keys are required, because org.json's getBoolean throws JSONException on a
		 * missing or non-boolean value.
		 */
		public CameraSettings(JSONObject settingsJson) throws JSONException {
			isPushEnabled = settingsJson.getBoolean(NotificationSettings.push_enabled.toString());
			isPushMovementEnabled = settingsJson.getBoolean(NotificationSettings.push_no_movement.toString());
			isPushLowBatteryEnabled = settingsJson.getBoolean(NotificationSettings.push_low_battery.toString());
			isPushOnBatteryEnabled = settingsJson.getBoolean(NotificationSettings.push_on_battery.toString());
			isEmailEnabled = settingsJson.getBoolean(NotificationSettings.email_enabled.toString());
			isEmailMovementEnabled = settingsJson.getBoolean(NotificationSettings.email_no_movement.toString());
			isEmailLowBatteryEnabled = settingsJson.getBoolean(NotificationSettings.email_low_battery.toString());
			isEmailOnBatteryEnabled = settingsJson.getBoolean(NotificationSettings.email_on_battery.toString());
		}

		/**
		 * Updates only the field for the given setting, in this object only.
		 */
		public void changeSetting(NotificationSettings setting, boolean enabled) {
			switch (setting) {
				case push_enabled:
					isPushEnabled = enabled;
					break;
				case push_no_movement:
					isPushMovementEnabled = enabled;
					break;
				case push_low_battery:
					isPushLowBatteryEnabled = enabled;
					break;
				case push_on_battery:
					isPushOnBatteryEnabled = enabled;
					break;
				case email_enabled:
					isEmailEnabled = enabled;
					break;
				case email_no_movement:
					isEmailMovementEnabled = enabled;
					break;
				case email_low_battery:
					isEmailLowBatteryEnabled = enabled;
					break;
				case email_on_battery:
					isEmailOnBatteryEnabled = enabled;
					break;
			}
		}

		public enum NotificationSettings {
			push_enabled, push_no_movement, push_low_battery, push_on_battery, email_enabled, email_no_movement, email_low_battery, email_on_battery
		}

		public boolean isPushEnabled() {
			return isPushEnabled;
		}

		public boolean isPushMovementEnabled() {
			return isPushMovementEnabled;
		}

		public boolean isPushOnBatteryEnabled() {
			return isPushOnBatteryEnabled;
		}

		public boolean isPushLowBatteryEnabled() {
			return isPushLowBatteryEnabled;
		}

		public boolean isEmailEnabled() {
			return isEmailEnabled;
		}

		public boolean isEmailMovementEnabled() {
			return isEmailMovementEnabled;
		}

		public boolean isEmailOnBatteryEnabled() {
			return isEmailOnBatteryEnabled;
		}

		public boolean isEmailLowBatteryEnabled() {
			return isEmailLowBatteryEnabled;
		}
	}

	@Override
	public boolean equals(Object another) {
		// Two records with the same id are equal even when their names or ownership differ. A null
		// id on this object throws here.
		return (another != null && another instanceof Camera) ? getId().equals(((Camera) another).getId()) : false;
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	/**
	 * The order is: the same object gives 0, and a null argument or owner-versus-guest gives -1.
	 * Guest-versus-owner gives 1. Otherwise a null name on this side sorts it after the argument,
	 * and anything else compares names ignoring case. For example, an owned camera named Zoo sorts
	 * before a guest camera named Attic.
	 */
	@Override
	public int compareTo(Camera another) {
		if (this == another)
			return 0;
		if (another == null || getOwnership() == Ownership.owner && another.getOwnership() == Ownership.guest)
			return -1;
		if (getOwnership() == Ownership.guest && another.getOwnership() == Ownership.owner)
			return 1;
		if (getName() == null)
			return 1;
		return getName().compareToIgnoreCase(another.getName());
	}
}
