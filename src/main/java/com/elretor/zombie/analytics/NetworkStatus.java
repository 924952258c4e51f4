/*
 * Connectivity states whose toString returns the lowercase label "online" or "offline".
 */
package com.elretor.zombie.analytics;

/**
 * Enum of network connectivity states.
 * 
 */
public enum NetworkStatus {
	ONLINE("online"), OFFLINE("offline");

	String _status;

	NetworkStatus(String scope) {
		_status = scope;
	}

	@Override
	public String toString() {

		return _status;
	} 
}
