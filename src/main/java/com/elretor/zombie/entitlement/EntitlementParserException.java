/*
 * Checked exception that carries only a wrapped cause, with no message of its own.
 */
package com.elretor.zombie.entitlement;

public class EntitlementParserException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EntitlementParserException(Throwable e) 
    {
        super(e);
    }
}
