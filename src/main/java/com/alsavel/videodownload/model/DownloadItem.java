/*
 * Holds one download's title, file path, video flag and timestamp; the download id is set
 * separately after construction.
 */
package com.alsavel.videodownload.model;

public class DownloadItem {

	private String title;
	private String path;
	private boolean video;
	private long timestamp;
	/**
	 * Stays 0 until setDownloadId; removeDownload never matches an id of 0.
	 */
	private long downloadId;

	public DownloadItem(long timestamp, String title, String path, boolean video) {
		this.title = title;
		this.path = path;
		this.video = video;
		this.timestamp = timestamp;
	}

	public String getPath() {
		return path;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public String getTitle() {
		return title;
	}

	public boolean isVideo() {
		return video;
	}

	/**
	 * Boxes the primitive timestamp into a Long.
	 */
	public Long getTimestamp() {
		return timestamp;
	}

	public long getDownloadId() {
		return downloadId;
	}
}
