package com.elretor.zombie.foliomodel.parser;

/**
 * Enumeration of possible values for supported DPS 360 Content Stack
 * overlay types.
 * 
 * @see String
 */
public enum OverlayType
{
    AD                  ("ad"),
    APPLICATION         ("application"),
    AUDIO               ("audio"),
    BUTTON              ("button"),
    CONTAINER           ("container"),
    HYPERLINK           ("hyperlink"),
    IMAGE               ("image"),
    IMAGE_PAN           ("imagepan"),
    /**
     * The string for IMAGE_SEQUENCE is "360", not its constant name. SCROLLABLE_FRAME's string
     * contains a space, and it must match exactly.
     */
    IMAGE_SEQUENCE      ("360"),
    PANORAMA            ("panorama"),
    SCROLLABLE_FRAME    ("scrollable frame"),
    SLIDESHOW           ("slideshow"),
    VIDEO               ("video"),
    WEBVIEW             ("webview");
    
    private String _name;
    
    private OverlayType(String name)
    {
        _name = name;
    }
    
    @Override
    public String toString()
    {
        return _name;
    }
    
    /**
     * Attempts to match supplied string with an enum
     * value whose toString(), when compared in a case-sensitive manner,
     * is identical to the supplied character sequence.
     * 
     * @param value A character sequence against which to try to match this
     *              enum
     * @return The OverlayType represented in the given string
     * @throws IllegalArgumentException If no overlay type value is
     *                                  known for the supplied character
     *                                  sequence.
     */
    public static OverlayType fromString(String value)
    {
        if (value != null)
        {
            for (final OverlayType type : OverlayType.values())
            {
                // The match is case-sensitive, unlike AssetType.fromString. "Video" is therefore
                // rejected.
                if (value.equals(type.toString())) // case sensitive
                {
                    return type;
                }
            }
        }
        // Thrown for null as well as for an unknown overlay type name.
        throw new IllegalArgumentException("Unknown overlay type");
    }
}
