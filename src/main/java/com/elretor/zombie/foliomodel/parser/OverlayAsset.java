/*
 * Plain record for one overlay asset; type starts as RASTER, and the other fields start null or
 * false.
 */
package com.elretor.zombie.foliomodel.parser;

import com.elretor.zombie.foliomodel.Dimension;

class OverlayAsset
{
    // Public member variables
    public String id;
    public String tag;
    public String source;
    public AssetType type = AssetType.RASTER;
    public Dimension size;
    public boolean isLandscape;
}
