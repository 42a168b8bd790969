/*
 * Collects cameras under a name, with equality, hashing and case-insensitive ordering based on
 * that name. getCameras filters the stored cameras against those currently saved in
 * AppPreferences. getByName looks a group up among the groups saved there.
 */
package com.evnodex.monitor.model;

import com.evnodex.monitor.AppPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CamerasGroup implements Serializable, Comparable<CamerasGroup> {

	private static final long	serialVersionUID	= -4354555386291492174L;

	public static final int		MAX_CAMERAS				= 4;

	private List<Camera>			cameras						= new ArrayList<>();

	private String								name;

	public CamerasGroup(String name) {
		this.name = name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns a new list holding the stored cameras whose id still appears among the saved
	 * cameras, since Camera equality is by id. The stored list itself is left unpruned.
	 */
	public List<Camera> getCameras() {
		List<Camera> enabledCameras = new ArrayList<>();
		ArrayList<Camera> allCameras = AppPreferences.getCameras();
		for (Camera c : cameras)
			if (allCameras.contains(c))
				enabledCameras.add(c);
		
		return enabledCameras;
	}
	
	public void addCamera(Camera camera) {
		// Appends without any duplicate or size check.
		cameras.add(camera);
	}

	public void removeCamera(Camera camera) {
		for (Iterator<Camera> it = cameras.iterator(); it.hasNext();) {
			Camera c = it.next();
			if (c.equals(camera)) {
				it.remove();
				break;
			}
		}
	}
	
	public boolean contains(Camera camera) {
		return cameras.contains(camera);
	}
	
	/**
	 * Returns the first saved group whose name matches exactly, case included, or null when none
	 * does, even though compareTo ignores case.
	 */
	public static CamerasGroup getByName(String groupName){
		List<CamerasGroup> groups = AppPreferences.getCamerasGroups();
		for (CamerasGroup group : groups){
			if (group.getName().equals(groupName))
				return group;
		}
		return null;
	}

	@Override
	public boolean equals(Object another) {
		return (another != null && another instanceof CamerasGroup) ? getName().equals(((CamerasGroup) another).getName()) : false;
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	@Override
	public int compareTo(CamerasGroup another) {
		return getName().compareToIgnoreCase(another.getName());
	}
}
