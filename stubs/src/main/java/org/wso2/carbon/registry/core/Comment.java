/*
 * Stand-in for the WSO2 registry API (see README): only the members that the program calls.
 */
package org.wso2.carbon.registry.core;

public class Comment {
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
