package com.calviren.dc.beans;

/**
 * Result of publishing a comment: the new comment's id.
 */
public class EResult {

	private String commentid;

	public String getCommentid() {
		return commentid;
	}

	public void setCommentid(String commentid) {
		this.commentid = commentid;
	}

}
