/*
 * Holds the Solr index URI, repository URI and volume IDs that a concrete script reads when run is
 * called.
 */
package edu.melnerix.d2i.app;

import java.util.List;

public abstract class ScriptBase {
	protected String solrIndexURI;
	protected String repoURI;
	protected List<String> volumnIDs;

	public ScriptBase(String solrIndexURI, String repoURI, List<String> volumnIDs) {
		this.solrIndexURI = solrIndexURI;
		this.repoURI = repoURI;
		this.volumnIDs = volumnIDs;
	}

	public abstract void run();
}
