/*
 * Read-only version record. Its fields have no setters or constructor, so they get values only by
 * reflection, such as JsonObjectTools' field mapping.
 */
package com.calviren.dc.beans;

public class VersionInfo {

	private String version;

	private String url;

	/** "1" makes the update mandatory. */
	private String forceable;

	public String getVersion() {
		return version;
	}

	public String getUrl() {
		return url;
	}

	public String getForceable() {
		return forceable;
	}
}
