/*
 * Callback for confirm and cancel actions, each given the Dialog involved.
 */
package com.calviren.dc.listener;

import android.app.Dialog;

/**
 * 对话框回调接口
 *
 */
public interface DialogListener {
	public void onConfirm(Dialog dialog);
	public void onCancl(Dialog dialog);
}
