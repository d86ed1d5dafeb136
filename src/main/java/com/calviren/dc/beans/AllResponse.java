package com.calviren.dc.beans;

import com.calviren.dc.utils.JsonObjectTools;

/**
 * The server's answer: {"code":1,"msg":"...","data":{...}}. Code 1 is success.
 */
public class AllResponse {

	private int code;

	private String msg;

	private String data;

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * The data mapped onto cls, or null when there is none.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getEData(Class<T> cls) {
		if (data == null) {
			return null;
		}
		return (T) JsonObjectTools.mapToObject(data, cls);
	}
}
