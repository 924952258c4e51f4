/*
 * Describes one rendition of an asset, with its type, source and size, plus two flags that start
 * false.
 */
package com.elretor.zombie.foliomodel.parser;

import android.net.Uri;

import com.elretor.zombie.foliomodel.Dimension;

class AssetRendition
{
    // Public Data Members
    public AssetType    type;
    public Uri          source;
    public Dimension    size;

    public boolean      includesOverlays = false;
    public boolean      paginated = false;
}
