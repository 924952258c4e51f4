/*
 * Receives touch events reported by page scripts and answers whether a given movement can scroll.
 */
package com.elretor.zombie.webview;

public interface JavascriptEventHandler {
	public void onJSEvent(String type, int x, int y, int deltaX, int deltaY, boolean consumed);
	public boolean canScroll(int x, int y, int deltaX, int deltaY);
}
