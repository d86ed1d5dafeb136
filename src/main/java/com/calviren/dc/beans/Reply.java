/*
 * Maps one reply from the reply list, combining the comment itself (author, time, text, voice and
 * image) with the topic it belongs to (id, title and author). linkedcomment nests the answered
 * comment as another Reply, and list can hold a page of replies that getEList maps one by one.
 * Counts and scores arrive as strings.
 */
package com.calviren.dc.beans;

import com.calviren.dc.utils.JsonObjectTools;

import java.util.ArrayList;
import java.util.List;

/**
 * One of my replies; linkedcomment is the comment it answers.
 */
public class Reply {

	private String commentid;

	private String commenter;

	private String commenttime;

	private String content;

	/**
	 * duration and voice belong to a voice reply; GetApi.publishComment sends fields with the same
	 * two names.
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

	private String topicid;

	private String title;

	private String author;

	private String authorheadpic;

	/**
	 * The type is recursive: a linked comment can carry its own linkedcomment, as deep as the JSON
	 * nests.
	 */
	private Reply linkedcomment;

	/**
	 * getEList converts these elements again through JsonObjectTools instead of returning them as
	 * they are.
	 */
	private List<Reply> list;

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

	public String getTopicid() {
		return topicid;
	}

	public void setTopicid(String topicid) {
		this.topicid = topicid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorheadpic() {
		return authorheadpic;
	}

	public void setAuthorheadpic(String authorheadpic) {
		this.authorheadpic = authorheadpic;
	}

	public Reply getLinkedcomment() {
		return linkedcomment;
	}

	public void setLinkedcomment(Reply linkedcomment) {
		this.linkedcomment = linkedcomment;
	}

	public List<Reply> getList() {
		return list;
	}

	public void setList(List<Reply> list) {
		this.list = list;
	}

	/**
	 * A null or empty list gives a new empty list; otherwise cls must yield Reply elements.
	 */
	public List<Reply> getEList(Class<?> cls) {
		List<Reply> rList = new ArrayList<Reply>();
		if (list == null || list.size() == 0) {
			return rList;
		}
		// The cast is unchecked: if cls does not produce Reply objects, the error shows only when
		// a caller reads an element as a Reply.
		rList = (List<Reply>) JsonObjectTools.mapToObjectListO(cls, list);
		return rList;
	}

}
