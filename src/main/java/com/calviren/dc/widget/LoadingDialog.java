package com.calviren.dc.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.calviren.dc.utils.UiCommon;

/**
 * The app's background task: optionally shows a progress dialog while doInBackground runs, then
 * hands a non-null result to doStuffWithResult. A null result shows the failure text, if any.
 */
public abstract class LoadingDialog<Params, Result> extends AsyncTask<Params, Void, Result> {

	private Context context;
	private int loadingMsg;
	private int failMsg;
	private boolean showDialog;
	private boolean cancelable;
	private ProgressDialog dialog;

	public LoadingDialog(Context context, boolean showDialog, boolean cancelable) {
		this(context, 0, 0, showDialog, cancelable);
	}

	public LoadingDialog(Context context, int loadingMsg, int failMsg) {
		this(context, loadingMsg, failMsg, true, true);
	}

	public LoadingDialog(Context context, int loadingMsg, int failMsg, boolean showDialog, boolean cancelable) {
		this.context = context;
		this.loadingMsg = loadingMsg;
		this.failMsg = failMsg;
		this.showDialog = showDialog;
		this.cancelable = cancelable;
	}

	@Override
	protected void onPreExecute() {
		if (showDialog) {
			dialog = new ProgressDialog(context);
			if (loadingMsg != 0) {
				dialog.setMessage(context.getString(loadingMsg));
			}
			dialog.setCancelable(cancelable);
			dialog.show();
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (result != null) {
			doStuffWithResult(result);
		} else if (failMsg != 0) {
			UiCommon.INSTANCE.showTip(context.getString(failMsg));
		}
	}

	public abstract void doStuffWithResult(Result result);
}
