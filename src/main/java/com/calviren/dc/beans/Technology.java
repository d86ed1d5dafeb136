package com.calviren.dc.beans;

import java.io.Serializable;

/**
 * A teacher's skill or subject entry (TeacherInfo.cslist); UiCommon.getSubject names a subject with it.
 */
public class Technology implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
