package com.elretor.zombie.distribution;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;

/**
 * An exception occurred during the parsing of distribution data.
 */
public class DistributionParserException extends Exception
{
    /**
     * Keep this value fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 3086534210562855238L;

    /**
     * Constructs a new {@link DistributionParserException} exception with the specified detail message. It logs the
     * event as an error with the {@link DpsLogCategory#DISTRIBUTION} category.
     *
     * @param detailMessage
     *            the detail message.
     */
    public DistributionParserException(final String detailMessage)
    {
        super(detailMessage);
        // Every construction logs at error level, even if the exception is later caught.
        DpsLog.e(DpsLogCategory.DISTRIBUTION, detailMessage);
    }

    /**
     * Constructs a new {@link DistributionParserException} exception from the specified {@link Throwable}.
     *
     * @param cause
     *            the cause {@link Throwable} of this exception.
     */
    public DistributionParserException(final Throwable cause)
    {
        super(cause);
        // Logs the cause's stack trace with no message.
        DpsLog.e(DpsLogCategory.DISTRIBUTION, cause);
    }
}
