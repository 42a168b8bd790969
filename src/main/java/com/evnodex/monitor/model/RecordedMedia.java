/*
 * Describes one captured item: a photo with only a snapshot file, or a video with a snapshot, a
 * video file and a length. The video constructor calls the photo one to get the timestamp, then
 * switches the type to VIDEO. Identity is the snapshot file, so the snapshot must be non-null for
 * equals and hashCode.
 */
package com.evnodex.monitor.model;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class RecordedMedia implements Serializable {
	
	private static final long serialVersionUID = -8573386378784808156L;
	
	private File snapshot;
	private File video;
	private long recordingLength = 0;
	private MediaType type;
	private Date timestamp;
	
	public RecordedMedia(File snapshot) {
		// The timestamp is when this object was created, not a time read from the files.
		this.timestamp = new Date();
		this.snapshot = snapshot;
		this.type = MediaType.PHOTO;
	}

	public RecordedMedia(File snapshot, File video, long recordingLength) {
		this(snapshot);
		this.video = video;
		this.type = MediaType.VIDEO;
		this.recordingLength = recordingLength;
	}
	
	public enum MediaType {
		VIDEO, PHOTO
	}
	
	public long getLength() {
		return recordingLength;
	}

	public MediaType getType() {
		return type;
	}
	
	public Date getTimestamp() {
		return timestamp;
	}
	
	public File getSnapshot() {
		return snapshot;
	}
	
	public File getVideo() {
		return video;
	}
	
	@Override
	public String toString() {
		return "Media("+this.type+") [snapshot="+snapshot+", video="+video+"]";
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == null || !(o instanceof RecordedMedia))
			return false;
		
		RecordedMedia other = (RecordedMedia) o;
		return (this.getSnapshot().equals(other.getSnapshot())); 
	}
	
	@Override
	public int hashCode() {
		return this.getSnapshot().hashCode();
	}
	
}
