package com.elretor.zombie.foliomodel.parser;

/**
 * Data structure holding together the rendered details for the different
 * asset types in an article. The Asset Type can be one of 'raster', 'pdf', or
 * 'web'. Right now there will always be a mandatory content rendition for
 * an article, but optional thumbnail and scrubber version for landscape
 * and portrait mode. In the case of PDF the thumbnail will also be PDF.
 */
class ContentStackAsset
{
    /**
     * content is the rendition every article has. thumbnail and scrubber may be null.
     */
    public AssetRendition content;
    public AssetRendition thumbnail;
    public AssetRendition scrubber;
}
