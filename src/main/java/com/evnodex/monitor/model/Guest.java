/*
 * A person with access to a camera, identified by a numeric id and an email, with an enabled flag.
 * Equality and hashing use the id, while sorting uses the email.
 */
package com.evnodex.monitor.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Guest implements Comparable<Guest>, Serializable {

	private static final long	serialVersionUID	= 4209899091361747616L;

	private int									id;
	private String							emailAddress;
	private boolean							enabled;

	public Guest(JSONObject guestJson) throws JSONException {
		id = guestJson.getInt("id");
		emailAddress = guestJson.getString("email");
		// Only the exact text "true" enables the guest. A missing key, "false" or any other text
		// leaves enabled false.
		if (guestJson.has("enabled"))
			enabled = "true".equals(guestJson.getString("enabled"));

	}

	public Guest(int clientId, String loggedEmail) {
		this.id = clientId;
		this.emailAddress = loggedEmail;
		this.enabled = true;
	}

	public int getId() {
		return id;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled() {
		this.enabled = true;
	}

	@Override
	public boolean equals(Object another) {
		return (another != null && another instanceof Guest) ? getId() == ((Guest) another).getId() : false;
	}

	@Override
	public int hashCode() {
		return getId();
	}

	@Override
	public int compareTo(Guest guest) {
		// The email order is case-sensitive, so Bob sorts before alice, and a null email throws.
		return getEmailAddress().compareTo(guest.getEmailAddress());
	}
}
