/*
 * Names the three places a clicked URL can open; toString gives the reported spelling, such as
 * "InWebViewer".
 */
package com.elretor.zombie.analytics;

public enum UrlDestination {
	IN_APP_VIEWER("InAppViewer"),
	IN_DEVICE_BROWSER("InDeviceBrowser"),
	IN_WEB_VIEWER("InWebViewer");
	
	private String _destination;
	
	private UrlDestination(String destination) {
		_destination = destination;
	}
	
	public String toString() {
		return _destination;
	}
}
