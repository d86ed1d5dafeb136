/*
 * Carries one topic post as strings, with counts, flags, scores and times included, together with
 * a list of Image entries and a nested list of Topic entries. getEList converts the nested list
 * and gotImageList converts imagelist. Each passes a class token from the caller and its list to
 * JsonObjectTools, and returns a new empty ArrayList when the source is null or empty. Because
 * counts such as click, commentcount and studentscount and flags such as istop are strings,
 * callers must parse or compare text; no numeric validation happens here. The class is
 * Serializable, and the Image type it lists is Serializable as well.
 */
package com.calviren.dc.beans;

import com.calviren.dc.utils.JsonObjectTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape. Adding or removing
 * any of these fields changes it, and topics serialized earlier no longer match.
 */
public class Topic implements Serializable {

    private String topicid;
    private String title;
    private String content;
    /**
     * A count kept as a string; nothing here parses it or checks its range.
     */
    private String click;
    private String attention;
    private String username;
    private String userid;
    /**
     * Time kept as text; no format is enforced by this class.
     */
    private String createtime;
    private String havevoice;//是否有语音.0没有，1有
    private String haveimage;//是否有图片。0没有，1有
    private String commentcount;//评论数
    private String latesttime;//最新评论时间
    private String voiceurl;//语音输入路径
    private String duration;//语音长度
    /**
     * Read back typed through gotImageList, while getImagelist returns the stored list unchanged.
     */
    private List<Image> imagelist;
    /**
     * Held at topic level next to isdefault, separate from the ids inside each imagelist entry.
     */
    private String imageid;
    private String isdefault;//是否默认图片0不是，1是
    private String istop;//是否置顶0不置顶，1置顶
    private String studentscount;//服务过的学生数量
    /**
     * A string here, while TeacherInfo stores its average score as a float, so values moved
     * between them need conversion.
     */
    private String evaluateavgscore;//评价平均分
    private String isfavorite;//是否同行0,不是1是
    private String level;//会员级别(0-4)
    private String isgood;//是否精华0,不是1是
    private String isteacher;//是否为老师(0:否，1:是)
    private String headpicpath;//发帖人头像
    private String themeid;
    private String themetitle;
    private String themename;
    private String tagurl;
    /**
     * Nested Topic entries. Null is allowed, and getEList then returns an empty list.
     */
    private List<Topic> list;
    private String type;//0 谁去打造 1头像 2历史贴

    public String getTopicid() {
        return topicid;
    }

    public void setTopicid(String topicid) {
        this.topicid = topicid;
    }

    public String getThemeid() {
        return themeid;
    }

    public void setThemeid(String themeid) {
        this.themeid = themeid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAttention() {
        return attention;
    }

    public void setAttention(String attention) {
        this.attention = attention;
    }

    public String getClick() {
        return click;
    }

    public void setClick(String click) {
        this.click = click;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getHavevoice() {
        return havevoice;
    }

    public void setHavevoice(String havevoice) {
        this.havevoice = havevoice;
    }

    public String getHaveimage() {
        return haveimage;
    }

    public void setHaveimage(String haveimage) {
        this.haveimage = haveimage;
    }

    public String getCommentcount() {
        return commentcount;
    }

    public void setCommentcount(String commentcount) {
        this.commentcount = commentcount;
    }

    public String getLatesttime() {
        return latesttime;
    }

    public void setLatesttime(String latesttime) {
        this.latesttime = latesttime;
    }

    public String getTagurl() {
        return tagurl;
    }

    public void setTagurl(String tagurl) {
        this.tagurl = tagurl;
    }

    public String getVoiceurl() {
        return voiceurl;
    }

    public void setVoiceurl(String voiceurl) {
        this.voiceurl = voiceurl;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getImageid() {
        return imageid;
    }

    public void setImageid(String imageid) {
        this.imageid = imageid;
    }

    public List<Image> getImagelist() {
        return imagelist;
    }

    public void setImagelist(List<Image> imagelist) {
        this.imagelist = imagelist;
    }

    public String getIsdefault() {
        return isdefault;
    }

    public void setIsdefault(String isdefault) {
        this.isdefault = isdefault;
    }

    public String getIstop() {
        return istop;
    }

    public void setIstop(String istop) {
        this.istop = istop;
    }

    public String getStudentscount() {
        return studentscount;
    }

    public void setStudentscount(String studentscount) {
        this.studentscount = studentscount;
    }

    public String getEvaluateavgscore() {
        return evaluateavgscore;
    }

    public void setEvaluateavgscore(String evaluateavgscore) {
        this.evaluateavgscore = evaluateavgscore;
    }

    public String getIsfavorite() {
        return isfavorite;
    }

    public void setIsfavorite(String isfavorite) {
        this.isfavorite = isfavorite;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getIsgood() {
        return isgood;
    }

    public void setIsgood(String isgood) {
        this.isgood = isgood;
    }

    public String getHeadpicpath() {
        return headpicpath;
    }

    public void setHeadpicpath(String headpicpath) {
        this.headpicpath = headpicpath;
    }

    public String getIsteacher() {
        return isteacher;
    }

    public void setIsteacher(String isteacher) {
        this.isteacher = isteacher;
    }

    public String getThemetitle() {
        return themetitle;
    }

    public void setThemetitle(String themetitle) {
        this.themetitle = themetitle;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getThemename() {
        return themename;
    }

    public void setThemename(String themename) {
        this.themename = themename;
    }

    public List<Topic> getList() {
        return list;
    }

    public void setList(List<Topic> list) {
        this.list = list;
    }


    /**
     * Returns a new empty ArrayList when list is null or has no items. Otherwise it hands cls and
     * list to JsonObjectTools.mapToObjectListO and casts the result unchecked, so a wrong element
     * type surfaces only where an element is later used as a Topic.
     */
    public List<Topic> getEList(Class<?> cls) {
        List<Topic> rList = new ArrayList<>();
        if (list == null || list.size() == 0) {
            return rList;
        }
        rList = (List<Topic>) JsonObjectTools.mapToObjectListO(cls, list);
        return rList;
    }

    /**
     * Same steps as getEList, but for imagelist. The empty path returns a new list, so adding to
     * it leaves imagelist untouched.
     */
    public List<Image> gotImageList(Class<?> cls) {
        List<Image> rList = new ArrayList<>();
        if (imagelist == null || imagelist.size() == 0) {
            return rList;
        }
        rList = (List<Image>) JsonObjectTools.mapToObjectListO(cls, imagelist);
        return rList;
    }
}
