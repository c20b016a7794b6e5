/*
 * Carries the outcome of resolving a URL: a found URL, a list of name/URL pairs, a resolved flag
 * and an error type. Static helpers turn an error type into a display title and a hint, each
 * falling back to a generic text for UNKNOWN.
 */
package com.alsavel.videodownload.model;

import java.util.ArrayList;

public class ParseResult {

	public static enum ErrorType {
		INVALID_URL, CONNECT_FAIL, SERVER_ERROR, UNSUPPORT_URL, UNKNOWN
	}

	/**
	 * The argument must not be null, since switching on a null enum throws NullPointerException;
	 * the same holds for getErrorHint.
	 */
	public static String getErrorTitle(ErrorType e) {
		String error = "Unknown error";
		switch (e) {
		case INVALID_URL:
			error = "Invalid URL";
			break;
		case CONNECT_FAIL:
			error = "Connection failed";
			break;
		case SERVER_ERROR:
			error = "Server is busy!";
			break;
		case UNSUPPORT_URL:
			error = "URL not supported";
			break;
		default:
			break;
		}
		return error;
	}

	public static String getErrorHint(ErrorType e) {
		String hint = "Please try again!";
		switch (e) {
		case INVALID_URL:
			hint = "Please try another URL!";
			break;
		case CONNECT_FAIL:
			hint = "Please check your network connection!";
			break;
		case SERVER_ERROR:
			hint = "Please try again later!";
			break;
		case UNSUPPORT_URL:
			hint = "Try again in next update version!";
			break;
		default:
			break;
		}
		return hint;
	}

	private String url = null;
	/**
	 * A boxed Boolean, so setResolved(null) makes isResolved return null.
	 */
	private Boolean resolved = false;
	/**
	 * Reads INVALID_URL until setErrorType is called.
	 */
	private ErrorType errorType = ErrorType.INVALID_URL;

	public ArrayList<Pair> items;

	public void setErrorType(ErrorType error) {
		this.errorType = error;
	}

	public void setResolved(Boolean resolved) {
		this.resolved = resolved;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean hasUrl() {
		// An empty string counts the same as no URL.
		return url != null && url.length() > 0;
	}

	public boolean hasItems() {
		return items != null && items.size() > 0;
	}

	public String getUrl() {
		return url;
	}

	public Boolean isResolved() {
		return resolved;
	}

	public ErrorType getErrorType() {
		return this.errorType;
	}

}
