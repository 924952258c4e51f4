/*
 * Holds one article's metadata as plain public fields, so whatever fills it can set only the
 * fields it has and leave the rest null. Every field is a reference or boxed type that starts
 * null, so null means "not given" rather than zero or false. Because the class is Serializable,
 * Java serialization needs each non-null field value, including list and map elements, to be
 * serializable as well.
 */
package com.elretor.zombie.model.vo;

import com.elretor.zombie.foliomodel.LayoutType;
import com.elretor.zombie.foliomodel.SupportedOrientations;
import com.elretor.zombie.foliomodel.TargetDimension;
import com.elretor.zombie.foliomodel.Tile;
import com.elretor.zombie.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * This class mirrors the article descriptor in the folio format.
 */

public class ArticleDescriptor implements Serializable
{
    public String id = null;
    public String serverId = null;
    public Integer serverVersion = null;
    public Long downloadSize = null;
    public Long uncompressedSize = null;
    public String md5 = null;
    public String section = null;
    /**
     * Stays null unless set; DownloadPriority.fromString also returns null for text it cannot
     * match.
     */
    public DownloadPriority downloadPriority = null;
    public Integer portraitPages = null;
    public Integer landscapePages = null;
    public List<Tile> portraitTiles = null;
    public List<Tile> landscapeTiles = null;
    public LayoutType portraitLayoutPolicy = null;
    public SupportedOrientations orientations  = null;
    public Boolean isPortraitSmoothscrolling = null;
    public LayoutType landscapeLayoutPolicy = null;
    public Boolean isLandscapeSmoothscrolling = null;
    public String title = null;
    public String description = null;
    public String author = null;
    public String kicker = null;
    public Boolean hasPhoto = null;
    public Boolean hasVideo = null;
    public Boolean hasAudio = null;
    public Boolean hasSlideshow = null;
    public Boolean isAdvertisement = null;
    public Boolean hideFromToc = null;
    public TargetDimension targetDimensions = null;
    public Version formatVersion = null;
    public Version targetViewerVersion = null;
    public String portraitThumbnail = null;
    public String landscapeThumbnail = null;
    public String tocThumbnail = null;
    public Date lastUpdated = null;
    public Boolean alwaysDisplayOverlays = null;
    public Boolean enableZooming = null;
    public ArrayList<String> tags = null;
    public ArrayList<String> intents = null;
    public HashMap<String, String> otherMetadata = null;
    public File root = null;
    public Boolean isTrustedContent = null;
    /**
     * Has no initializer, but as an Integer it still starts null like the other fields.
     */
    public Integer index;
}
