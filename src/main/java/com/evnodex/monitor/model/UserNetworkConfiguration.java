/*
 * Serializable pair of a Wi-Fi SSID and its password, fixed at construction and exposed through
 * getters only.
 */
package com.evnodex.monitor.model;

import java.io.Serializable;

public class UserNetworkConfiguration implements Serializable {

	private static final long serialVersionUID = -5283530962778131453L;

	private String ssid;
	private String password;

	public UserNetworkConfiguration(String ssid, String password) {
		this.ssid = ssid;
		this.password = password;
	}

	public String getSSID() {
		return ssid;
	}

	public String getPassword() {
		return password;
	}

}
