/*
 * Callback interface with one method for each of two buttons.
 */
package com.calviren.dc.listener;

/**
 * 对话框回调接口
 *
 */
public interface ButtonListener {
	public void onBtn1();
	public void onBtn2();
}
