/*
 * Reads and writes a few flags and ids in one private preferences file. Each setter commits
 * synchronously, so the value is on disk when the call returns. Getters fall back to "" or false
 * for keys never written.
 */
package com.calviren.dc.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

	private SharedPreferences sp;

	public SharedPreferencesUtils(Context context) {
		sp = context.getSharedPreferences("dc_calviren", Context.MODE_PRIVATE);
	}

	public String getUID() {
		return sp.getString("UID", "");
	}

	public void setUID(String uid) {
		sp.edit().putString("UID", uid).commit();
	}

	public boolean getIS_Guide() {
		return sp.getBoolean("IS_Guide", false);
	}

	public void setIS_Guide(boolean isGuide) {
		sp.edit().putBoolean("IS_Guide", isGuide).commit();
	}

	public boolean getIS_REGIST() {
		return sp.getBoolean("IS_REGIST", false);
	}

	public void setIS_REGIST(boolean isRegist) {
		sp.edit().putBoolean("IS_REGIST", isRegist).commit();
	}

	public String getNEW_COMMENT_ID() {
		return sp.getString("NEW_COMMENT_ID", "");
	}

	public void setNEW_COMMENT_ID(String id) {
		sp.edit().putString("NEW_COMMENT_ID", id).commit();
	}

	public void setNEW_COMMENT_NAME(String name) {
		sp.edit().putString("NEW_COMMENT_NAME", name).commit();
	}
}
