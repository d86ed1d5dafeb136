/*
 * Runs the startup screen. It records the screen width and a hashed device id in UiCommon, then
 * initTask asks GetApi.checkUpdate for version info while keeping the screen up for at least one
 * second. A failed request offers a retry or an exit. A server version newer than the installed
 * one shows a forced or optional update dialog. Otherwise, or after the optional update is
 * declined, goNext picks the next screen from the guide flag and the stored user and closes this
 * one. The dialog listeners read versionInfo, which doStuffWithResult sets before any update
 * dialog is shown.
 */
package com.calviren.dc.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.calviren.dc.R;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.User;
import com.calviren.dc.beans.VersionInfo;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.listener.DialogListener;
import com.calviren.dc.utils.MD5Util;
import com.calviren.dc.utils.SharedPreferencesUtils;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.LoadingDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class RootActivity extends ExActivity {


	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private SharedPreferencesUtils sharedPreferencesUtils;
	private VersionInfo versionInfo;
	private int index;
	LinearLayout llCircleList;

	private String[] imagelist = new String[]{};
	private List<View> pageview;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root);

        init();
        addMessageHandler();
	}

	private void init() {
        getDeviceIdentification();
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The width in pixels goes to the static UiCommon.widthPixels before initTask starts.
		UiCommon.widthPixels = dm.widthPixels;
        sharedPreferencesUtils = new SharedPreferencesUtils(this);
        // sharedPreferencesUtils is created before the task starts, because goNext reads the guide
        // flag from it once the result arrives.
        new initTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    private void setupView()
    {

    }
    private void getDeviceIdentification() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId(); // 获取智能设备唯一编号
       String imsi = tm.getSubscriberId(); // 获取SIM卡编号
        String android_id = Settings.System.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Picks the first non-blank value of IMEI, IMSI and ANDROID_ID; if all are null or blank,
        // DUID keeps the value it already had.
        if (imei != null && !"".equals(imei.trim()))
        {
            UiCommon.DUID = imei;
        }
        else if (imsi != null && !"".equals(imsi.trim()))
        {
            UiCommon.DUID = imsi;
        }
        else if (android_id != null && !"".equals(android_id.trim()))
        {
            UiCommon.DUID = android_id;
        }
        try {
            // The chosen id is replaced by the result of MD5Util.MD5; if that throws, the unhashed
            // value stays in DUID.
            UiCommon.DUID = MD5Util.MD5(UiCommon.DUID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Reads the stream to its end in 1 KB chunks and decodes the bytes with the platform default
	 * charset; on an IOException it returns whatever was read before the error.
	 */
	private String readTextFile(InputStream inputStream) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		try {
			while ((len = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, len);
			}
			outputStream.close();
			inputStream.close();
		} catch (IOException e) {

		}
		return outputStream.toString();
	}

	private void addMessageHandler() {
		iHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// An exception inside this block is printed and logged under the tag error.Root,
				// and the message still reaches Handler.handleMessage afterwards.
				try {
					int what = msg.what;

				} catch (Exception e) {
					e.printStackTrace();
					Log.e("error.Root", e.toString());
				}
				super.handleMessage(msg);
			}
		};
	}

    /**
     * Compares dotted version names part by part as numbers, so "1.10" follows "1.9". A missing
     * part counts as 0, and a part counts by its leading digits only.
     */
    private static int compareVersion(String a, String b)
    {
        // Example: "1.10" against "1.9" ties on 1, then 10 beats 9, giving 1; "1" against "1.0"
        // reads the missing part as 0 and returns 0; "2.3b" reads its second part as 3.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++)
        {
            // The "0" prefix lets an empty or non-digit part parse as 0, and the regex cuts each
            // part from its first non-digit to the end.
            int d = Long.compare(Long.parseLong("0" + (i < x.length ? x[i] : "").replaceAll("\\D.*", "")),
                    Long.parseLong("0" + (i < y.length ? y[i] : "").replaceAll("\\D.*", "")));
            if (d != 0)
            {
                return d;
            }
        }
        return 0;
    }

    private void goNext()
    {
        // When the guide flag is false, showActivity(6) runs instead of the stored-user check.
        if(!sharedPreferencesUtils.getIS_Guide())
        {
            UiCommon.INSTANCE.showActivity(6, null);
            finish();
        } else
        {

            Database db = new DatabaseImpl(this);
            User user = db.getUser();

            if(user != null)
            {
                // A stored user is placed in UiCommon.user only when the database returns one; the
                // null branch leaves that field as it was.
                UiCommon.user = user;
                UiCommon.INSTANCE.showActivity(1, null);
            } else
            {
                UiCommon.INSTANCE.showActivity(29, null);
            }

            finish();
        }
    }

    /**
     * Forced update: both buttons end in finish() without goNext. Confirm opens the URL in a
     * viewer only if it contains "http" and otherwise shows url_err.
     */
    DialogListener 	forceUpdateListener = new DialogListener()
    {

        @Override
        public void onConfirm(Dialog dialog)
        {
            if(versionInfo.getUrl().contains("http")){
                Uri uri = Uri.parse(versionInfo.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
            }else{
                UiCommon.INSTANCE.showTip(getString(R.string.url_err));
            }

            dialog.cancel();
            finish();
        }

        @Override
        public void onCancl(Dialog dialog)
        {
            dialog.cancel();
            finish();
        }
    };
    /**
     * Optional update: confirm acts like the forced one and closes this screen, while cancel goes
     * on with goNext.
     */
    DialogListener 	optionalUpdateListener = new DialogListener()
    {

        @Override
        public void onConfirm(Dialog dialog)
        {
            if(versionInfo.getUrl().contains("http")){
                Uri uri = Uri.parse(versionInfo.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
            }else{
                UiCommon.INSTANCE.showTip(getString(R.string.url_err));
            }

            dialog.cancel();
            finish();
        }

        @Override
        public void onCancl(Dialog dialog)
        {
            goNext();
            dialog.cancel();
        }
    };

	class initTask extends LoadingDialog<Void, AllResponse> {
		public initTask(Activity activity) {
			super(activity, false, true);
		}

		@Override
		public AllResponse doInBackground(Void... params) {
			// Example: if checkUpdate returns after 300 ms, the task sleeps another 700 ms; at
			// 1000 ms or more it does not sleep.
			long beginTime = System.currentTimeMillis();
			AllResponse allResponse = GetApi.checkUpdate();

			// keep the splash screen visible for at least one second
			long endTime = System.currentTimeMillis();
			if ((endTime - beginTime) < 1000) {
				SystemClock.sleep(1000 + beginTime - endTime);
			}
			return allResponse;
		}

		@Override
		public void onPostExecute(AllResponse result) {
			super.onPostExecute(result);
			// A null result means no response came back; this path does not call goNext, so the
			// retry dialog is the only way on.
			if (result == null) {
				UiCommon.INSTANCE.showDialog(RootActivity.this, getString(R.string.connect_err),
						retryListener, R.string.update_tip2, R.string.connect_again);
			}
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			if (result.getCode() == 1) {
                versionInfo = result.getEData(VersionInfo.class);
                // Without a version to compare, startup goes on as for one that is not newer.
                if(versionInfo != null && versionInfo.getVersion() != null)
                {
                    String currentVersion = UiCommon.INSTANCE.getCurrVersionName();
                    // Only a server version after the installed one leads to an update dialog.
                    if(compareVersion(versionInfo.getVersion(), currentVersion) > 0)
                    {
                        // Only the string "1" marks the update as forced; any other value, null
                        // included, gives the optional dialog. The title is the app name with the
                        // version appended directly.
                        if("1".equals(versionInfo.getForceable()))
                        {
                            UiCommon.INSTANCE.showDialog(RootActivity.this, new StringBuilder(getString(R.string.app_name)).append(versionInfo.getVersion()).toString(),
                                    forceUpdateListener, R.string.update_tip2, R.string.update_tip4);
                        } else
                        {
                            UiCommon.INSTANCE.showDialog(RootActivity.this, new StringBuilder(getString(R.string.app_name)).append(versionInfo.getVersion()).toString(),
                                    optionalUpdateListener, R.string.update_tip3, R.string.update_tip4);
                        }
                    } else
                    {
                        goNext();
                    }
                } else
                {
                    goNext();
                }
            } else
            {
                // For a code other than 1, the server message is shown if there is one, and startup
                // goes on.
                if(result.getMsg() != null && result.getMsg().length() != 0)
                {
                    UiCommon.INSTANCE.showTip(result.getMsg());
                }
                goNext();
            }
		}
	}


	/**
	 * Set when the activity is constructed, so it already exists when any task finishes. Confirm
	 * starts a new initTask with another one-second minimum, and cancel closes the activity.
	 */
	DialogListener retryListener = new DialogListener()
    {
        @Override
        public void onConfirm(Dialog dialog)
        {
            new initTask(RootActivity.this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            dialog.cancel();

        }

        @Override
        public void onCancl(Dialog dialog)
        {
            finish();
            dialog.cancel();
        }
    };

}
