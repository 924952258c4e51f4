/*
 * Holds one entitlement as four nullable strings and compares entitlements by value. equals and
 * hashCode both use all four fields, and two nulls count as equal, so equal objects always share a
 * hash code. toString lists the fields by name.
 */
package com.elretor.zombie.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Entitlement
{
    public String productId = null;
	public String type = null;
    public String subscriberId = null;
	public String subscriberType = null;
	
	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this)
			.add("productId",productId)
			.add("type", type)
			.add("subscriberId", subscriberId)
			.add("subscriberType", subscriberType)
			.toString();
	}
	
	@Override
	public int hashCode() 
	{
		return Objects.hashCode(productId, type, subscriberId, subscriberType);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		boolean same = false;
		// A null argument or an object of another type fails this check, so equals returns false.
		if(obj instanceof Entitlement)
		{
			Entitlement e = (Entitlement)obj;
			if(Objects.equal(productId,e.productId)
			&& Objects.equal(type,e.type)
			&& Objects.equal(subscriberId,e.subscriberId)
			&& Objects.equal(subscriberType,e.subscriberType))
			{
				same = true;
			}
		}
		return same;
	}
}
