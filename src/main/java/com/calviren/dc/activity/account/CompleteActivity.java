/*
 * Shows the registration-complete screen; its single button opens screen 1 through UiCommon and
 * then finishes, so this screen is not left behind it.
 */
package com.calviren.dc.activity.account;

import android.os.Bundle;
import android.view.View;

import com.calviren.dc.R;
import com.calviren.dc.activity.ExActivity;
import com.calviren.dc.utils.UiCommon;

/**
 * 完成注册的界面
 * 
 */
public class CompleteActivity extends ExActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complete);
		setupView();
	}

	private void setupView() {
		findViewById(R.id.tvComplete).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UiCommon.INSTANCE.showActivity(1, null);
						finish();
					}
				});
	}

}
