package com.calviren.dc.builder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按照json数据结构自定义JSON解析类，将部分json数据分配给子类，由解析类解析该json数据
 */
public abstract class JSONBuilder<T>{
    /**
     * Empty until setRoot is called; subclasses can use it to pick which sub-object of the JSON
     * they parse.
     */
    protected String root = "";//主key数据的root小标
    /**
     * 设置root，获取部分json数据
     * @param root 对应的key值
     */
    public void setRoot(String root){
        this.root = root;
    }
    /**
     * 对json数据进行解析
     * @param json json数据
     * @return Object
     * @throws JSONException Exception
     */
    public abstract T build(JSONObject json) throws JSONException;
}
