/*
 * Stand-in for the WSO2 registry API (see README): only the members that the program calls.
 */
package org.wso2.carbon.registry.core.exceptions;

public class RegistryException extends Exception {
	public RegistryException(String message) {
		super(message);
	}

	public RegistryException(String message, Throwable cause) {
		super(message, cause);
	}
}
