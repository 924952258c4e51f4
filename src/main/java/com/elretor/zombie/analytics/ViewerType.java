/*
 * Tags the viewer build as development or distribution; toString gives the capitalized word that
 * is reported.
 */
package com.elretor.zombie.analytics;

/*
 * Folio Viewer Build Version
 */
public enum ViewerType {
	DEVELOPMENT("Development"), DISTRIBUTION("Distribution");

	String _type;

	private ViewerType(String type) {
		_type = type;
	}

	@Override
	public String toString() {
		return _type;
	}
}
