/*
 * Serializable teacher profile that combines strings, ints, a float average score, a list of
 * strings and five typed lists. Four of those lists (phtlist, catelist, idlist, medallist) hold
 * MedalInfo entries, and cslist holds Technology entries. Each of the five has a matching getE
 * method that converts it through JsonObjectTools with a class token from the caller. Each
 * converter returns a new empty ArrayList when its list is null or empty, and otherwise returns
 * the helper's result cast unchecked. Numeric fields are primitives, so unset values read as 0 or
 * 0.0 rather than null.
 */
package com.calviren.dc.beans;

import com.calviren.dc.utils.JsonObjectTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TeacherInfo implements Serializable {

    /**
     * Being an int, this reads 0 both when unset and when there are no comments.
     */
    private int evaluatecount; //同行评论条数

    private String name;

    private String phone;

    private String major;

    /**
     * Primitive float; an unset value reads 0.0, which cannot be told apart from a real zero
     * average here.
     */
    private float evaluateavgscore;

    private List<MedalInfo> phtlist;

    private String remark;

    private List<MedalInfo> catelist; //资格证列表

    private List<MedalInfo> idlist; //身份证明列表

    private List<Technology> cslist;

    private String school;

    private List<MedalInfo> medallist;

    private int voiceduration;

    private String voiceintroduce;

    private String educationalbackground;

    /**
     * No conversion method exists for this list; getSpelist returns it as stored.
     */
    private List<String> spelist;

    /**
     * An explicit value means the JVM does not compute one from the class shape. Adding or
     * removing fields therefore does not by itself change the version that serialized data is
     * checked against.
     */
    private static final long serialVersionUID = 1L;

    private int studentsnum;

    /**
     * Held as an int here, whereas Teacher keeps its seniority as a string, so moving values
     * between the two needs parsing.
     */
    private int seniority;

    private int onlinestatus;

    /**
     * Primitive, so an unset value reads 0, which lies outside the 1 to 3 codes noted here.
     */
    private int aptid; //1=来访问（ 指教者）2=指导中（非指教者）3=空闲中（非指教者）

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public List<MedalInfo> getMedallist() {
        return medallist;
    }

    public void setMedallist(List<MedalInfo> medallist) {
        this.medallist = medallist;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getStudentsnum() {
        return studentsnum;
    }

    public void setStudentsnum(int studentsnum) {
        this.studentsnum = studentsnum;
    }

    public float getEvaluateavgscore() {
        return evaluateavgscore;
    }

    public void setEvaluateavgscore(float evaluateavgscore) {
        this.evaluateavgscore = evaluateavgscore;
    }

    public List<MedalInfo> getCatelist() {
        return catelist;
    }

    public void setCatelist(List<MedalInfo> catelist) {
        this.catelist = catelist;
    }

    public int getOnlinestatus() {
        return onlinestatus;
    }

    public void setOnlinestatus(int onlinestatus) {
        this.onlinestatus = onlinestatus;
    }

    public List<Technology> getCslist() {
        return cslist;
    }

    public void setCslist(List<Technology> cslist) {
        this.cslist = cslist;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getVoiceintroduce() {
        return voiceintroduce;
    }

    public void setVoiceintroduce(String voiceintroduce) {
        this.voiceintroduce = voiceintroduce;
    }

    public String getEducationalbackground() {
        return educationalbackground;
    }

    public void setEducationalbackground(String educationalbackground) {
        this.educationalbackground = educationalbackground;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getEvaluatecount() {
        return evaluatecount;
    }

    public void setEvaluatecount(int evaluatecount) {
        this.evaluatecount = evaluatecount;
    }

    public int getAptid() {
        return aptid;
    }

    public void setAptid(int aptid) {
        this.aptid = aptid;
    }

    public int getSeniority() {
        return seniority;
    }

    public void setSeniority(int seniority) {
        this.seniority = seniority;
    }

    public int getVoiceduration() {
        return voiceduration;
    }

    public void setVoiceduration(int voiceduration) {
        this.voiceduration = voiceduration;
    }

    public List<MedalInfo> getIdlist() {
        return idlist;
    }

    public void setIdlist(List<MedalInfo> idlist) {
        this.idlist = idlist;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public List<String> getSpelist() {
        return spelist;
    }

    public void setSpelist(List<String> spelist) {
        this.spelist = spelist;
    }

    /**
     * Static accessor for the fixed serial version; it reads no instance state.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public List<MedalInfo> getPhtlist() {
        return phtlist;
    }

    public void setPhtlist(List<MedalInfo> phtlist) {
        this.phtlist = phtlist;
    }

    /**
     * A null or empty catelist gives a fresh empty list. Otherwise the helper's result for cls and
     * catelist is cast unchecked, so element types are not checked here.
     */
    public List<MedalInfo> getECatelist(Class<?> cls) {
        List<MedalInfo> rList = new ArrayList<>();
        if (catelist == null || catelist.size() == 0) {
            return rList;
        }
        rList = (List<MedalInfo>) JsonObjectTools.mapToObjectListO(cls, catelist);
        return rList;
    }

    /**
     * Same steps as getECatelist, applied to idlist.
     */
    public List<MedalInfo> getEIdlist(Class<?> cls) {
        List<MedalInfo> rList = new ArrayList<>();
        if (idlist == null || idlist.size() == 0) {
            return rList;
        }
        rList = (List<MedalInfo>) JsonObjectTools.mapToObjectListO(cls, idlist);
        return rList;
    }

    /**
     * Same steps applied to cslist, with the result cast to List<Technology> instead of
     * List<MedalInfo>.
     */
    public List<Technology> getECslist(Class<?> cls) {
        List<Technology> rList = new ArrayList<>();
        if (cslist == null || cslist.size() == 0) {
            return rList;
        }
        rList = (List<Technology>) JsonObjectTools.mapToObjectListO(cls, cslist);
        return rList;
    }

    /**
     * Same steps applied to medallist.
     */
    public List<MedalInfo> getEMedallist(Class<?> cls) {
        List<MedalInfo> rList = new ArrayList<>();
        if (medallist == null || medallist.size() == 0) {
            return rList;
        }
        rList = (List<MedalInfo>) JsonObjectTools.mapToObjectListO(cls, medallist);
        return rList;
    }

    /**
     * Same steps for phtlist. On the empty path the caller gets a new ArrayList, so changes to it
     * do not reach phtlist.
     */
    public List<MedalInfo> getEPhtlist(Class<?> cls) {
        List<MedalInfo> rList = new ArrayList<>();
        if (phtlist == null || phtlist.size() == 0) {
            return rList;
        }
        rList = (List<MedalInfo>) JsonObjectTools.mapToObjectListO(cls, phtlist);
        return rList;
    }

}
