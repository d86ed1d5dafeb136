/*
 * Plain holder for a name string and a colour string, read and written only through its getters
 * and setters.
 */
package com.calviren.dc.beans;

public class Apt {
	private String aptname;

	private String aptcolor;

	public String getAptname() {
		return aptname;
	}

	public void setAptname(String aptname) {
		this.aptname = aptname;
	}

	public String getAptcolor() {
		return aptcolor;
	}

	public void setAptcolor(String aptcolor) {
		this.aptcolor = aptcolor;
	}

}
