/*
 * Folio download states for analytics; toString returns the label passed to each constant, not the
 * constant's name.
 */
package com.elretor.zombie.analytics;

/**
 * Enum of folio download states.
 * 
 *
 */
public enum FolioDownloadAnalyticsState {
	DOWNLOAD_RUNNING("DownloadRunning"),
	DOWNLOAD_PAUSED("DownloadPaused");

	String _downloadState;

	FolioDownloadAnalyticsState(String downloadState) {
		_downloadState = downloadState;
	}

	@Override
	public String toString() {

		return _downloadState;
	}
}
