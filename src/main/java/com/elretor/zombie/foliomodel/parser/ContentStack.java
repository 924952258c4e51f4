package com.elretor.zombie.foliomodel.parser;

import android.net.Uri;

import com.elretor.zombie.foliomodel.LayoutType;
import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.foliomodel.SupportedOrientations;
import com.elretor.zombie.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * Class that holds the DPS 360 Content Stack descriptor information.
 * </p>
 * <br/>
 * <p>
 * This class represents the data contained in a Content Stack descriptor
 * XML file found in the DPS 360 zip file.
 * </p>
 */
class ContentStack extends FolioDescriptor
{
	/**
	 * Required because FolioDescriptor is serializable. Changing this value makes previously
	 * serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** Content stack layout */
	public LayoutType layout;

	/** Supported orientations for this content stack */
	public SupportedOrientations smoothScrolling;

	/** sub folio */
	public String subFolio;

	/** Content ID of this content stack */
	public String contentId;

	/** Whether or not overlays appear on top of the article 'at rest' */
	public boolean alwaysDisplayOverlays;

	/** Whether or not the article is zoomable */
	public boolean enableZooming;

	/** The category of the article */
	public String section;

	/**
	 * The url to the table of contents to identify the order of sections in
	 * content relative to other content pieces.
	 */
	public Uri toc;

	/** The portrait assets for this content stack. */
	public List<ContentStackAsset> portraitAssets;

	/** The landscape assets for this content stack. */
	public List<ContentStackAsset> landscapeAssets;

	/** The portrait overlays for this content stack. */
	public List<Overlay> portraitOverlays;

	/** The landscape overlays for this content stack. */
	public List<Overlay> landscapeOverlays;

	/** The tags under this content stack. */
	public ArrayList<String> tags;

	/** Identify the primary content intent value(s) for an article */
	public ArrayList<String> intents;

	/** Flag if this article has a photo asset */
	public boolean hasPhoto;

	/** Flag if this article has a video */
	public boolean hasVideo;

	/** Flag if this article has a audio */
	public boolean hasAudio;

	/** Flag if this article has a slideshow asset */
	public boolean hasSlideshow;

	/** Flag if this article is an advertisement. */
	public boolean isAdvertisement;

	/** Flag if this article is to be hidden from the table of contents */
	public boolean hideFromToc;

	/** Any extra metadata that may be mapped to CSS stylesheet or manifest. */
	public HashMap<String, String> otherMetadata;

	/**
	 * The Last Updated Date for this content stack so it can be compared with
	 * the publication date
	 */
	public Date lastUpdated;

	/** The title of the content stack. */
	public String title;

	/** A description of the content stack. */
	public String description;

	/** The author of the content stack. */
	public String author;

	/** A string identifying the type of article, eg "Plus" */
	public String kicker;

	/** Flag if this article contains trusted content from the content provider */
	public boolean isTrustedContent;

	/**
	 * Sets every string to empty and every collection to a new instance, so readers need no null
	 * checks for these fields. The fields that are not set here stay null until the parser fills
	 * them: subFolio, contentId, toc, lastUpdated and the asset and overlay lists.
	 */
	public ContentStack()
	{
		// Despite its name, smoothScrolling holds orientations. NONE means smooth scrolling is
		// enabled for no orientation.
		smoothScrolling = SupportedOrientations.NONE;
		layout = LayoutType.VERTICAL;
		// Overlays are shown at rest unless the descriptor turns them off. Zooming is off unless
		// the descriptor turns it on.
		alwaysDisplayOverlays = true;
		enableZooming = false;
		title = "";
		description = "";
		author = "";
		kicker = "";
		intents = new ArrayList<String>();
		tags = new ArrayList<String>();
		// Untrusted by default, matching WebviewOverlay.isTrustedContent.
		isTrustedContent = false;
		hasPhoto = false;
		hasVideo = false;
		hasAudio = false;
		hasSlideshow = false;
		isAdvertisement = false;
		hideFromToc = false;
		otherMetadata = new HashMap<String, String>();
		section = "";
	}
}
