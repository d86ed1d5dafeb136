/*
 * Shows the about screen, with a back button, a title, an underlined agreement link and a version
 * line built from a string resource and the current version name.
 */
package com.calviren.dc.activity.account;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.activity.ExActivity;
import com.calviren.dc.utils.UiCommon;

public class AboutActivity extends ExActivity {

	private ImageView btnLeft;
	private TextView tvTitle,tv_ver , tv_agreement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setupView();
		// initdate runs after setupView because it uses the views that setupView looks up.
		initdate();
	}

	private void setupView() {
		btnLeft = (ImageView) findViewById(R.id.btnLeft);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tv_ver = (TextView) findViewById(R.id.tv_ver);
		tv_agreement = (TextView) findViewById(R.id.tv_agreement) ; 
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AboutActivity.this.finish();
			}
		});
		
		tv_agreement.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This is the same screen number that the agreement link in UmengRegistActivity
				// opens.
				UiCommon.INSTANCE.showActivity(8, null);
			}
		});
	}

	private void initdate() {
		btnLeft.setImageResource(R.drawable.btn_back);
		btnLeft.setVisibility(View.VISIBLE);
		tvTitle.setText( getResources().getString(R.string.mineinfo_about));
		tv_agreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 设置下划线  
		// The text is the about_d string, then one space, then the version name that UiCommon
		// reports.
		tv_ver.setText( new StringBuilder(getResources().getString(R.string.about_d)).append(" ").append(UiCommon.INSTANCE.getCurr_VersionName()).toString());
	}

}
