/*
 * Result of parseEntitlementsResponse; entitlements and integrators stay null unless their
 * elements appear.
 */
package com.elretor.zombie.entitlement;

import java.util.List;

public class EntitlementsResponse {
	public TicketResponse ticketResponse = null;
	public List<Entitlement> entitlements = null;
	public List<IntegratorDetails> integrators = null;
}
