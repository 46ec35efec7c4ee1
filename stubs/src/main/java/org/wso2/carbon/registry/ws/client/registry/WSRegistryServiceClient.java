/*
 * Stand-in for the WSO2 registry web-service client (see README). The server URL names a folder on
 * this machine and a registry path is a file under it. Credentials and the Axis2 context are taken
 * and not checked.
 */
package org.wso2.carbon.registry.ws.client.registry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.axis2.context.ConfigurationContext;
import org.wso2.carbon.registry.core.Comment;
import org.wso2.carbon.registry.core.Registry;
import org.wso2.carbon.registry.core.Resource;
import org.wso2.carbon.registry.core.exceptions.RegistryException;

public class WSRegistryServiceClient implements Registry {
	private final File root;

	public WSRegistryServiceClient(String serverURL, String username, String password,
			ConfigurationContext configContext) throws RegistryException {
		root = new File(serverURL);
		if (!root.isDirectory()) {
			throw new RegistryException("Registry folder not found: " + root.getAbsolutePath());
		}
	}

	private File file(String path) {
		return new File(root, path);
	}

	public Resource get(String path) throws RegistryException {
		try {
			SimpleResource resource = new SimpleResource();
			resource.setContent(Files.readAllBytes(file(path).toPath()));
			return resource;
		} catch (IOException e) {
			throw new RegistryException("Resource does not exist at path " + path, e);
		}
	}

	public Resource newResource() {
		return new SimpleResource();
	}

	public String put(String path, Resource resource) throws RegistryException {
		Object content = resource.getContent();
		byte[] bytes = content instanceof String
				? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content;
		try {
			File target = file(path);
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), bytes);
			return path;
		} catch (IOException e) {
			throw new RegistryException("Failed to put resource at path " + path, e);
		}
	}

	// Comments are kept one per line in a file beside the resource.
	public String addComment(String path, Comment comment) throws RegistryException {
		if (!file(path).exists()) {
			throw new RegistryException("Resource does not exist at path " + path);
		}
		try {
			Files.write(file(path + ".comments").toPath(),
					(comment.getText() + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			// This stub returns the same comments-file path for every comment on a resource,
			// whereas the WSO2 registry returns a path naming each new comment.
			return path + ".comments";
		} catch (IOException e) {
			throw new RegistryException("Failed to add comment to path " + path, e);
		}
	}

	private static class SimpleResource implements Resource {
		private Object content;

		public Object getContent() {
			return content;
		}

		public void setContent(Object content) {
			this.content = content;
		}
	}
}
