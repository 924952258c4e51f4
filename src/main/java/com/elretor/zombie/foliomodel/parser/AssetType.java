package com.elretor.zombie.foliomodel.parser;

/**
 * Enumeration of possible values for DPS 360 Content Stack
 * asset types.
 * 
 * @see String
 */
enum AssetType
{
    /**
     * The strings are the asset type names matched by fromString. HTML content is named "web".
     */
    RASTER ("raster"),
    PDF    ("pdf"),
    HTML   ("web");
    
    private String _name;
    
    private AssetType(String name)
    {
        _name = name;
    }
    
    @Override
    public String toString()
    {
        return _name;
    }
    
    /**
     * Attempts to match supplied character sequence with an enum
     * value whose toString(), when compared in a case-insensitive manner,
     * is identical to the supplied character sequence.
     * 
     * @param value A character sequence against which to try to match this
     *              enum
     * @return The AssetType represented in the given string
     * @throws IllegalArgumentException If no asset type value is
     *                                  known for the supplied character
     *                                  sequence.
     */
    static AssetType fromString(String value)
    {
        for (final AssetType type : AssetType.values())
        {
            // value is dereferenced here, so it must not be null. Matching ignores case, so "PDF"
            // and "Web" are accepted.
            if (value.equalsIgnoreCase(type.toString()))
            {
                return type;
            }
        }
        // Reached only when no value matches.
        throw new IllegalArgumentException("Unknown asset type");
    }
}
