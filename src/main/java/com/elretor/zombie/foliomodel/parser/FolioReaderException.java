package com.elretor.zombie.foliomodel.parser;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;

/**
 * A wrapper exception used by the Folio Reader.  If the Folio Reader component itself throws an
 * exception it will be wrapped in this exception.  This saves us having to test for every type of
 * possible exception.
 */
public class FolioReaderException extends Exception 
{
	private static final long serialVersionUID = -857706129862830410L;

	public FolioReaderException(String msg)
	{
		super(msg);
		// The message is logged as soon as the exception is constructed, so each wrapped failure
		// is logged once, even if it is later caught.
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, msg);
	}
	
	public FolioReaderException(Throwable cause)
	{
		super(cause);
		// Logs the cause itself so its stack trace is recorded.
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, cause);
	}

}
