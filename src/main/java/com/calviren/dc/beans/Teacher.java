/*
 * Describes one teacher mostly as strings, plus a list of strings (spelist), a list of Apt entries
 * and a nested list of Teacher entries. getEList and getAptEList convert the nested list and
 * aptlist through JsonObjectTools with a class token from the caller. Each returns a new empty
 * list when its source is null or empty. Status, time and level values, including isbusy and
 * onlinestatus, are held as strings, so callers compare text rather than numbers.
 */
package com.calviren.dc.beans;

import com.calviren.dc.utils.JsonObjectTools;

import java.util.ArrayList;
import java.util.List;

public class Teacher {
    private String uid;
    private String level;
    private String headpicpath;
    /**
     * Stored as a string, so the codes are compared as text, not parsed to ints here.
     */
    private String roletype;//教师身份 1老师、2副主持人、3主持人、4超级主持人
    private String idlestatus;
    private String seniority;
    private String isbusy;
    private String starttime;
    private String nickname;
    private String endtime;
    private String timestamp;//随机返回的字符串
    /**
     * Unlike aptlist and list, spelist has no conversion method; its getter returns the stored
     * list as is.
     */
    private List<String> spelist;
    /**
     * Read back typed through getAptEList, while getAptlist returns the stored list unchanged.
     */
    private List<Apt> aptlist;
    private String icon;
    private String onlinestatus;
    /**
     * Nested Teacher entries read back typed through getEList. Null is allowed and is treated as
     * empty there.
     */
    private List<Teacher> list;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    /**
     * @return 返回 idlestatus
     */
    public String getIdlestatus() {
        return idlestatus;
    }

    /**
     * @param idlestatus要设置的 idlestatus
     */
    public void setIdlestatus(String idlestatus) {
        this.idlestatus = idlestatus;
    }

    public String getHeadpicpath() {
        return headpicpath;
    }

    public void setHeadpicpath(String headpicpath) {
        this.headpicpath = headpicpath;
    }

    /**
     * @return 返回 seniority
     */
    public String getSeniority() {
        return seniority;
    }

    /**
     * @param seniority要设置的 seniority
     */
    public void setSeniority(String seniority) {
        this.seniority = seniority;
    }

    /**
     * @return 返回 isbusy
     */
    public String getIsbusy() {
        return isbusy;
    }

    /**
     * @param isbusy要设置的 isbusy
     */
    public void setIsbusy(String isbusy) {
        this.isbusy = isbusy;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public List<Apt> getAptlist() {
        return aptlist;
    }

    public void setAptlist(List<Apt> aptlist) {
        this.aptlist = aptlist;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public List<String> getSpelist() {
        return spelist;
    }

    public void setSpelist(List<String> spelist) {
        this.spelist = spelist;
    }

    public String getRoletype() {
        return roletype;
    }

    public void setRoletype(String roletype) {
        this.roletype = roletype;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getOnlinestatus() {
        return onlinestatus;
    }

    public void setOnlinestatus(String onlinestatus) {
        this.onlinestatus = onlinestatus;
    }

    public List<Teacher> getList() {
        return list;
    }

    public void setList(List<Teacher> list) {
        this.list = list;
    }

    /**
     * Builds an empty ArrayList first and returns it when list is null or has no items. Otherwise
     * the helper's result for cls and list replaces it through an unchecked cast, so the element
     * type is not checked at this point.
     */
    public List<Teacher> getEList(Class<?> cls) {
        List<Teacher> rList = new ArrayList<>();
        if (list == null || list.size() == 0) {
            return rList;
        }
        rList = (List<Teacher>) JsonObjectTools.mapToObjectListO(cls, list);
        return rList;
    }

    /**
     * Same shape as getEList but reads aptlist. For a null or empty aptlist the caller gets a new
     * list rather than the stored one, so adding to it leaves aptlist unchanged.
     */
    public List<Apt> getAptEList(Class<?> cls) {
        List<Apt> rList = new ArrayList<>();
        if (aptlist == null || aptlist.size() == 0) {
            return rList;
        }
        rList = (List<Apt>) JsonObjectTools.mapToObjectListO(cls, aptlist);
        return rList;
    }

}
