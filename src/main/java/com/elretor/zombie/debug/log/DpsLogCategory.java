/*
 * Subsystem categories for DpsLog, each holding a log tag and an enabled flag that DpsLog checks
 * before writing. The flag defaults to true. Only the two-argument constructor changes it:
 * PREVIEW_IMAGES and RENDERER start disabled, while BITMAP_POOLING and PERFORMANCE pass true
 * explicitly. The flag is private and only constructors assign it, so each constant's state is
 * fixed when the enum loads.
 */
package com.elretor.zombie.debug.log;

/**
 * Defines all categories for SDK logging. Each category can be enabled or disabled separately.
 */
public enum DpsLogCategory
{
    ACTIVITY("ACTIVITY"),
    ANALYTICS("ANALYTICS"),
    AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH VIEW"),
    BACKGROUND_SERVICE("BACKGROUND SERVICE"),
    BITMAP_POOLING("BITMAP POOLING", true),
    CONFIG("CONFIG"),
    CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
    DATABASE("DATABASE"),
    DISTRIBUTION("DISTRIBUTION"),
    DOWNLOAD("DOWNLOAD"),
    ENTITLEMENT("ENTITLEMENT"),
    EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
    FOLIO_ARCHIVE("FOLIO ARCHIVE"),
    FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
    FOLIO_CONTROLLER("FOLIO CONTROLLER"),
    FOLIO_PROCESSING("FOLIO PROCESSING"),
    FOLIO_VIEW("FOLIO VIEW"),
    FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
    GESTURE("GESTURE"),
    PURCHASING("PURCHASING"),
    HYPERLINKS("HYPERLINKS"),
    IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
    JS_BRIDGE("JS BRIDGE"),
    LIBRARY_UPDATE("LIBRARY_UPDATE"),
    LIBRARY_VIEW("LIBRARY VIEW"),
    LOG_TEST("LOG TEST"),
    MEMORY("MEMORY"),
    MODEL("MODEL"),
    MSO("MSO"),
    NETWORK("NETWORK"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PDF("PDF"),
    PREVIEW_IMAGES("PREVIEW IMAGES", false),
    REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
    RENDERER("RENDERER", false),
    SDK("SDK"),
    SETTINGS("SETTINGS"),
    TOC("TOC"),
    TEMPORARY("TEMPORARY"),
    PERFORMANCE("PERFORMANCE", true),
    UTILS("UTILS"),
    VIDEO("VIDEO"),
    WEBVIEW("WEBVIEW"),
    LOGGING("LOGGING"),
    HTML("HTML");

    private final String _tag;
    /**
     * The initializer runs before the constructor body, so one-argument constants keep true.
     */
    private boolean _isEnabled = true;

    /**
     * Default constructor
     *
     * @param tag
     *            tag for the category
     */
    DpsLogCategory(final String tag)
    {
        if (tag == null)
        {
            // A null tag becomes a fixed placeholder instead of reaching Log as null.
            this._tag = "INVALIDTAG";
        }
        else
        {
            // Tags are cut to 23 characters, the tag length limit android.util.Log enforces on
            // older API levels. "EXTERNAL INTENT HANDLER" is exactly 23 characters, so it is kept
            // whole.
            this._tag = tag.length() > 23 ? tag.substring(0, 23) : tag;
        }
    }

    /**
     * Constructor.
     *
     * @param tag
     *            the tag
     * @param isEnabled
     *            enabled flag
     */
    DpsLogCategory(final String tag, final boolean isEnabled)
    {
        this(tag);
        // this(tag) sets the tag first; this assignment then overrides the default true.
        this._isEnabled = isEnabled;
    }

    /**
     * @return {@link #_isEnabled}
     */
    public boolean isEnabled()
    {
        return this._isEnabled;
    }

    /**
     * @return {@link #_tag}
     */
    public String getTag()
    {
        return this._tag;
    }
}
