/*
 * Plain result of one sign-in; -1 and null mark values never received.
 */
package com.elretor.zombie.entitlement;

public class DirectEntitlementResponse 
{
	public int httpResponseCode = -1;
	public String token = null;
	public String errorCode = null;
}
