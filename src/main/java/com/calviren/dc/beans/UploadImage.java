package com.calviren.dc.beans;

/**
 * The uploader's response: the stored file's path.
 */
public class UploadImage {

	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
