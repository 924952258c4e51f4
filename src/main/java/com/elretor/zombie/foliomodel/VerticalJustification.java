package com.elretor.zombie.foliomodel;

/**
 * Enumeration of possible values for the 'justification' property of a
 * text section.
 * 
 * @see String
 */
public enum VerticalJustification
{
    /**
     * The strings passed here are the exact property values that fromString accepts.
     */
    TOP("top"),
    BOTTOM("bottom"),
    CENTER("center");
    
    private String _name;
    
    private VerticalJustification(String name)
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
     * value whose toString(), when compared in a case-sensitive manner,
     * is identical to the supplied character sequence.
     * 
     * @param value A character sequence against which to try to match this
     *              enum
     * @return The VerticalJustification represented in the given string
     * @throws IllegalArgumentException If no vertical justification value is
     *                                  known for the supplied character
     *                                  sequence.
     */
    public static VerticalJustification fromString(CharSequence value)
    {
        if (value != null)
        {
            for (final VerticalJustification type : VerticalJustification.values())
            {
                // contentEquals compares against any CharSequence, for example a StringBuilder,
                // without converting it to a String first. The match is case-sensitive, so "Top"
                // is rejected.
                if (type.toString().contentEquals(value))
                {
                    return type;
                }
            }
        }
        // Reached both for null and for a string that matches no value, so callers see one
        // exception type for either case.
        throw new IllegalArgumentException("Unknown justification value");
    }
}
