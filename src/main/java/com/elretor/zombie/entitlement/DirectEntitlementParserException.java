/*
 * Checked exception that carries the cause of a failure in DirectEntitlementParser.
 */
package com.elretor.zombie.entitlement;

public class DirectEntitlementParserException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DirectEntitlementParserException(Throwable e) 
    {
        super(e);
    }
}
