package com.evnodex.monitor.iab_utils;

/**
 * Represents the result of an in-app billing operation. A result is composed of
 * a response code (an integer) and possibly a message (String). You can get
 * those by calling {@link #getResponse()} and {@link #getMessage()},
 * respectively. You can also inquire whether a result is a success or a
 * failure by calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// A null or blank message falls back to the code's description alone. Otherwise the result
		// reads "message (description)".
		if (message == null || message.trim().length() == 0) {
			mMessage = IabHelper.getResponseDesc(response);
		} else {
			mMessage = message + " (" + IabHelper.getResponseDesc(response) + ")";
		}
	}

	/**
	 * Returns the integer response code describing the result, as found in
	 * {@link IabHelper}.
	 */
	public int getResponse() {
		return mResponse;
	}

	/**
	 * Returns a human-readable message for this result.
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * Returns true if this result represents a successful operation, else
	 * false.
	 */
	public boolean isSuccess() {
		// Only response code 0 counts as success; every other code is a failure.
		return mResponse == 0;
	}

	/**
	 * Returns true if this result represents a failed operation, else false.
	 */
	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return getMessage();
	}
}
