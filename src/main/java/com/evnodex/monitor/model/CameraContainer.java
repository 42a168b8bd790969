/*
 * Wraps one row of a camera list: a camera, a camera group or a message, marked by its Type. The
 * camera and group constructors take the row text from the wrapped item's name once, at
 * construction. The three-argument constructor sets only heading, message and type, leaving
 * camera, group and row text null. A separate flag records whether the row is selected.
 */
package com.evnodex.monitor.model;

import java.io.Serializable;

public class CameraContainer implements Serializable {

	private static final long	serialVersionUID	= -7748251654662380554L;

	public enum Type {
		CAMERA, GROUP, MSG
	};

	private Type		type					= null;
	private String	rowHeading;
	private String	rowMessage;
	private String	rowText;
	private Camera	camera;
	private boolean	selected			= false;
	private CamerasGroup group;

	public CameraContainer(Camera camera) {
		this.camera = camera;
		type = Type.CAMERA;
		rowHeading = null;
		// The text is copied now, so renaming the camera later leaves it unchanged until
		// setRowText is called.
		rowText = camera.getName();
	}

	public CameraContainer(Camera camera, String heading) {
		this.camera = camera;
		rowHeading = heading;
		rowText = camera.getName();
		type = Type.CAMERA;
	}
	
	public CameraContainer(CamerasGroup group) {
		this.group = group;
		type = Type.GROUP;
		rowHeading = null;
		rowText = group.getName();
	}

	public CameraContainer(CamerasGroup group, String heading) {
		this.group = group;
		rowHeading = heading;
		rowText = group.getName();
		type = Type.GROUP;
	}

	/**
	 * The type is taken as given, so a CAMERA or GROUP type built here still has no camera or
	 * group to return.
	 */
	public CameraContainer(String heading, String message, Type type) {
		this.rowHeading = heading;
		this.rowMessage = message;
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Changing the type neither sets nor clears camera or group, so callers must keep the two
	 * consistent.
	 */
	public void setType(Type type) {
		this.type = type;
	}

	public String getHeading() {
		return rowHeading;
	}

	public void setHeading(String heading) {
		this.rowHeading = heading;
	}

	public Camera getCamera() {
		return camera;
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	public CamerasGroup getGroup() {
		return group;
	}

	public void setGroup(CamerasGroup group) {
		this.group = group;
	}

	public void setRowText(String rowText) {
		this.rowText = rowText;
	}

	public String getRowText() {
		return rowText;
	}

	public CharSequence getMessage() {
		return rowMessage;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
