/*
 * Integrator id and auth token from one integratorDetails element; each stays null when absent.
 */
package com.elretor.zombie.entitlement;

public class IntegratorDetails {
	public String id = null;
	public String authToken = null;
}
