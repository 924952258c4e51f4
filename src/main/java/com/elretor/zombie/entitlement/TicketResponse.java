/*
 * Ticket string and login flag; these stay null and false unless parsed.
 */
package com.elretor.zombie.entitlement;

public class TicketResponse {
	public String ticket = null;
	public boolean isLoggedIn = false;
}
