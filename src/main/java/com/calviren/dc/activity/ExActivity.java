package com.calviren.dc.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.calviren.dc.utils.UiCommon;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's activities: a handler slot, the shared image loader, and registration with
 * UiCommon so that showActivity, finishALL and processBackKey know the screens.
 */
public class ExActivity extends FragmentActivity {

	protected Handler iHandler;

	protected ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		UiCommon.INSTANCE.setCurrActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiCommon.INSTANCE.setCurrActivity(this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UiCommon.INSTANCE.doOnActivityDestroy(this);
	}
}
