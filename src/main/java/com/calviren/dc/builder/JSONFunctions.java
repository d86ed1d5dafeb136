/*
 * Maps a dotted method name to its response key (e.g. "user.info" becomes "user_info_response")
 * and returns that nested object from the given JSON, or null when the key is absent.
 */
package com.calviren.dc.builder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * json数据辅助方法
 */
public class JSONFunctions {
    /**
     * 获取二级目录下的json数据(即:"method"_response的{...}数据)
     * @return 对应的JSONObject，不存在时返回null
     */
    private static JSONObject doJson(JSONObject jo, String methods) throws JSONException {
        methods = methods.replaceAll("\\.", "_") + "_response";
        if (jo.has(methods))
            return jo.getJSONObject(methods);
        return null;
    }

}
