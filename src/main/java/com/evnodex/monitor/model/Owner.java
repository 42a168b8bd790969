/*
 * Holds an account owner read from the JSON keys "id" and "email"; the constructor throws
 * JSONException when either key is missing or has the wrong type. Equality and hash use the id
 * alone, so the email never affects matching.
 */
package com.evnodex.monitor.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Owner implements Serializable {
	
	private static final long serialVersionUID = -1045782653940066440L;
	
	private int id;
	private String emailAddress;
	
	public Owner(JSONObject ownerJson) throws JSONException {
		this.id = ownerJson.getInt("id");
		this.emailAddress = ownerJson.getString("email");
	}

	public int getId() {
		return id;
	}
	
	public String getEmailAddress() {
		return emailAddress;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == null || !(o instanceof Owner))
			return false;
		
		Owner other = (Owner) o;
		return (this.getId() == other.getId()); 
	}
	
	@Override
	public int hashCode() {
		return this.getId();
	}
	
}
