/*
 * Stand-in for the WSO2 registry API (see README): only the members that the program calls.
 */
package org.wso2.carbon.registry.core;

import org.wso2.carbon.registry.core.exceptions.RegistryException;

public interface Resource {
	Object getContent() throws RegistryException;

	void setContent(Object content) throws RegistryException;
}
