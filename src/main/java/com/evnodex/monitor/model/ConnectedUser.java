/*
 * A guest who is connected to a camera, adding the number of devices in use and the time last
 * seen. Both are read from the same JSON as the guest fields, with the time parsed as UTC.
 */
package com.evnodex.monitor.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectedUser extends Guest {

	private static final long	serialVersionUID	= 4567068914161678867L;

	private int									numDevices;
	/**
	 * Stays null if last_seen fails to parse. The id-and-email constructor never sets it and
	 * leaves numDevices at 0.
	 */
	private Date								dateConnected;
	
	private static SimpleDateFormat	sdf	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	static {
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public ConnectedUser(JSONObject guestJson) throws JSONException {
		super(guestJson);
		numDevices = guestJson.getInt("num_devices");
		try {
			dateConnected = sdf.parse(guestJson.getString("last_seen"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public ConnectedUser(int clientId, String loggedEmail) {
		super(clientId, loggedEmail);
	}

	public int getNumDevices() {
		return numDevices;
	}

	public Date getDateConnected() {
		return dateConnected;
	}
}
