/*
 * Serializable holder for an image's URL, local path, id and default flag. All four are strings
 * initialised non-null, so every getter on a fresh instance returns a non-null value until a
 * setter stores null.
 */
package com.calviren.dc.beans;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape, and changing the
 * fields changes that value for later reads of serialized instances.
 */
public class Image implements Serializable {

    private String imageurl = "";
    private String localpath = "";
    private String imageid = "";
    private String isdefault = "";//	 0不是默认图片，1是默认图片


    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getLocalpath() {
        return localpath;
    }

    public void setLocalpath(String localpath) {
        this.localpath = localpath;
    }

    public String getImageid() {
        return imageid;
    }

    public void setImageid(String imageid) {
        this.imageid = imageid;
    }

    public String getIsdefault() {
        return isdefault;
    }

    public void setIsdefault(String isdefault) {
        this.isdefault = isdefault;
    }
}
