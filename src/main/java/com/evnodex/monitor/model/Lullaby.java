/*
 * Models one purchasable lullaby built from billing SKU details plus a preview URL, with purchased
 * and playing flags and a local audio file that is downloaded when first needed. download(String)
 * stores the download URL, saves the object with AppPreferences.updateLullaby and starts
 * Api.downloadLullaby. On success the returned File is kept and the object is saved again.
 * getLocalFile(ApiListener) hands back the cached file, downloads it when a URL is known, or
 * fails. Equality and hashing use the SKU only, so a copy loaded from preferences matches a live
 * instance.
 */
package com.evnodex.monitor.model;

import android.util.Log;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.api.Api;
import com.evnodex.monitor.api.ApiListener;
import com.evnodex.monitor.iab_utils.SkuDetails;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import java.io.File;
import java.io.Serializable;

public class Lullaby implements Serializable {

	private static final long serialVersionUID = -3535371186524708122L;
	
	private final String TAG = "Lullaby";
	
	private boolean purchased = false;
	private boolean playing = false;
	private String sku;
	private String title;
	private String price;
	private String url;
	private String previewUrl;
	private File localFile;


	public Lullaby(SkuDetails details, String previewUrl) {
		this.sku = details.getSku();
		this.title = details.getTitle();
		this.price = details.getPrice();
		this.previewUrl = previewUrl;
	}

	public boolean isPurchased() {
		return purchased;
	}

	/**
	 * This only sets the flag: nothing in this class clears it once set.
	 */
	public void setPurchased() {
		purchased = true;
	}

	public String getSku() {
		return sku;
	}
	public String getTitle() {
		// Keeps only the text before the first '('; for example "Rain (Soft)" becomes "Rain ",
		// with the trailing space kept.
		return title.indexOf("(")!=-1 ? title.substring(0,title.indexOf("(")) : title;
	}

	public String getPrice() {
		return price;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}
	
	public void togglePlaying() {
		this.playing = !this.playing;
	}
	
	public File getLocalFile() {
		return localFile;
	}
	
	/**
	 * Attempts to get the local file, downloading it when a URL is known.
	 * If it can't be found, returns the error into the listener.onFailure() method, otherwise returns the File in listener.onSuccess() method
	 * @param listener
	 */
	public void getLocalFile(ApiListener listener) {
		// A cached file is returned as it is, without checking that it still exists on disk.
		if(localFile == null) {
			if(url != null) {
				download(listener);
			} else {
				listener.onFailure(new Exception("Can't find URL to download this lullaby."));
			}
		} else {
			listener.onSuccess(localFile);
		}
	}
	
	public void download(String url) {
		LoggingAndAnalytics.log(TAG, "Download link: "+url);
		this.url = url;
		AppPreferences.updateLullaby(this);
		// The cast picks the listener overload instead of calling download(String) again. With a
		// null listener, the result is only logged and saved.
		download((ApiListener) null);
	}
	
	public void download(final ApiListener listener) {
		LoggingAndAnalytics.log(TAG, "Download link: "+url);
		Api.downloadLullaby(url, new ApiListener() {
			@Override
			public void onFailure(Throwable ex) {
				LoggingAndAnalytics.log(Log.ERROR, TAG, "Failed to download file "+url);
				ex.printStackTrace();
				// The listener gets null, not the cause, which is only printed here.
				if(listener!=null) listener.onFailure(null);
			}

			@Override
			public void onSuccess(Object response) {
				localFile = (File) response;
				AppPreferences.updateLullaby(Lullaby.this);
				LoggingAndAnalytics.log(TAG, "Successfully downloaded file "+url+" into "+localFile.getAbsolutePath());
				if(listener != null) {
					listener.onSuccess(localFile);
				}
			}
		});
	}


	public String getPreviewUrl() {
		return previewUrl;
	}

	@Override
	public String toString() {
		return "Music [purchased=" + purchased + ", playing=" + playing + ", title=" + title
				  + ", price=" + price + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Lullaby))
			return false;

		Lullaby other = (Lullaby) o;
		return (this.getSku().equals(other.getSku()));
	}

	@Override
	public int hashCode() {
		return this.getSku().hashCode();
	}

}
