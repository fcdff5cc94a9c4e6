/*
 * A mutable holder for one attachment: its record UUID, file name, content type, retry count and
 * delayed-fetch flag. It has only setters and getters and does no checks, so each field starts as
 * null, 0 or false until it is set.
 */
package com.valvotec.util;

/**
 * An attachment of a content record waiting to be downloaded by AttachmentService.
 */
public class AttachmentInfo {
	private String recordUuid;
	private String filename;
	private String contentType;
	private int retryCount;
	private boolean delayedFetch;

	public String getRecordUuid() {
		return recordUuid;
	}

	public void setRecordUuid(String recordUuid) {
		this.recordUuid = recordUuid;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public boolean isDelayedFetch() {
		return delayedFetch;
	}

	public void setDelayedFetch(boolean delayedFetch) {
		this.delayedFetch = delayedFetch;
	}
}
