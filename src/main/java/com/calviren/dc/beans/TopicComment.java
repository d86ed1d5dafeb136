/*
 * Maps one comment under a topic: author details, time, text, and optional voice, duration and
 * image. linkedcomment nests the comment it answers as another TopicComment, and list can hold
 * further comments that getEList maps through JsonObjectTools. It has the same comment fields as
 * Reply, without the topic's id, title and author.
 */
package com.calviren.dc.beans;

import com.calviren.dc.utils.JsonObjectTools;

import java.util.ArrayList;
import java.util.List;

/**
 * A comment on a topic; linkedcomment is the comment it replies to.
 */
public class TopicComment {

	/**
	 * EResult returns an id of this kind for a newly published comment.
	 */
	private String commentid;

	private String commenter;

	private String commenttime;

	private String content;

	/**
	 * voice, duration and image match the names of the fields GetApi.publishComment sends.
	 */
	private String duration;

	private String voice;

	private String image;

	private String localImage;

	private String headpicpath;

	private String userid;

	private String level;

	private String isteacher;//是否为老师(0:否，1:是)

	/**
	 * evaluateavgscore and studentscount stay strings, so any arithmetic on them needs parsing
	 * first.
	 */
	private String evaluateavgscore;

	private String studentscount;

	/**
	 * The type is recursive: a linked comment can carry its own linkedcomment, as deep as the JSON
	 * nests.
	 */
	private TopicComment linkedcomment;

	/**
	 * getEList converts these elements again through JsonObjectTools instead of returning them as
	 * they are.
	 */
	private List<TopicComment> list;

	public String getCommentid() {
		return commentid;
	}

	public void setCommentid(String commentid) {
		this.commentid = commentid;
	}

	public String getCommenter() {
		return commenter;
	}

	public void setCommenter(String commenter) {
		this.commenter = commenter;
	}

	public String getCommenttime() {
		return commenttime;
	}

	public void setCommenttime(String commenttime) {
		this.commenttime = commenttime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getLocalImage() {
		return localImage;
	}

	public void setLocalImage(String localImage) {
		this.localImage = localImage;
	}

	public String getHeadpicpath() {
		return headpicpath;
	}

	public void setHeadpicpath(String headpicpath) {
		this.headpicpath = headpicpath;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getIsteacher() {
		return isteacher;
	}

	public void setIsteacher(String isteacher) {
		this.isteacher = isteacher;
	}

	public String getEvaluateavgscore() {
		return evaluateavgscore;
	}

	public void setEvaluateavgscore(String evaluateavgscore) {
		this.evaluateavgscore = evaluateavgscore;
	}

	public String getStudentscount() {
		return studentscount;
	}

	public void setStudentscount(String studentscount) {
		this.studentscount = studentscount;
	}

	public TopicComment getLinkedcomment() {
		return linkedcomment;
	}

	public void setLinkedcomment(TopicComment linkedcomment) {
		this.linkedcomment = linkedcomment;
	}

	public List<TopicComment> getList() {
		return list;
	}

	public void setList(List<TopicComment> list) {
		this.list = list;
	}

	/**
	 * A null or empty list gives a new empty list; otherwise cls must yield TopicComment elements.
	 */
	public List<TopicComment> getEList(Class<?> cls) {
		List<TopicComment> rList = new ArrayList<TopicComment>();
		if (list == null || list.size() == 0) {
			return rList;
		}
		// The cast is unchecked: if cls does not produce TopicComment objects, the error shows
		// only when a caller reads an element as a TopicComment.
		rList = (List<TopicComment>) JsonObjectTools.mapToObjectListO(cls, list);
		return rList;
	}

}
