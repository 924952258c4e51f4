/*
 * Unchecked exception that only hands its message to RuntimeException, so callers need not declare
 * it.
 */
package com.elretor.zombie.utils.concurrent;

public class CalledFromWrongThreadException extends RuntimeException {

	private static final long serialVersionUID = -2198043386254966905L;

	public CalledFromWrongThreadException(String message) {
		super (message);
	}

}
