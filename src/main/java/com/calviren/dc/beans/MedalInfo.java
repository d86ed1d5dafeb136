/*
 * Serializable record of one certificate-style entry. It holds identifiers, a title, credentials,
 * a duration, a certificate number and an upload time as strings, plus an integer certificate
 * type.
 */
package com.calviren.dc.beans;

import java.io.Serializable;

/**
 * No serialVersionUID is declared here, so the JVM computes one from the class shape, and it
 * shifts whenever fields are added or removed.
 */
public class MedalInfo implements Serializable {

	private String apdid;

	private String uid;

	private String title;

	private String credentials;

	private String duration;

	private String certificateno;

	private String uploadtime;

	/**
	 * This is a primitive int, so it reads 0 when never set, while the string fields stay null
	 * when unset.
	 */
	private int certificatetype;

	public String getApdid() {
		return apdid;
	}

	public void setApdid(String apdid) {
		this.apdid = apdid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getCertificateno() {
		return certificateno;
	}

	public void setCertificateno(String certificateno) {
		this.certificateno = certificateno;
	}

	public String getUploadtime() {
		return uploadtime;
	}

	public void setUploadtime(String uploadtime) {
		this.uploadtime = uploadtime;
	}

	public String getCredentials() {
		return credentials;
	}

	public void setCredentials(String credentials) {
		this.credentials = credentials;
	}

	public int getCertificatetype() {
		return certificatetype;
	}

	public void setCertificatetype(int certificatetype) {
		this.certificatetype = certificatetype;
	}
}
