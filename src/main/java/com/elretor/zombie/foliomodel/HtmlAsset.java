/*
 * Asset subtype for HTML content; it adds nothing beyond Asset's URI and size.
 */
package com.elretor.zombie.foliomodel;

import android.net.Uri;

public class HtmlAsset extends Asset {
    public HtmlAsset(Uri uri, Dimension size) {
        super(uri, size);
    }
}
