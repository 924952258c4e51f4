/*
 * Lists the three gesture targets, WEBVIEW, CENTRAL and UNKNOWN, with no fields or behavior
 * attached.
 */
package com.elretor.zombie.webview;

public enum GestureTarget {
    WEBVIEW,
    CENTRAL,
    UNKNOWN
}
