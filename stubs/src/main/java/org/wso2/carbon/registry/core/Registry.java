/*
 * Stand-in for the WSO2 registry API (see README): only the members that the program calls.
 */
package org.wso2.carbon.registry.core;

import org.wso2.carbon.registry.core.exceptions.RegistryException;

public interface Registry {
	Resource get(String path) throws RegistryException;

	Resource newResource() throws RegistryException;

	String put(String path, Resource resource) throws RegistryException;

	String addComment(String path, Comment comment) throws RegistryException;
}
