/*
 * Checked exception that wraps the cause of a configuration parse failure.
 */
package com.elretor.zombie.configuration.exceptions;

public class ConfigParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigParserException(Throwable t) {
		super(t);
	}
}
