/*
 * Shows the settings screen with a back button and two rows, feedback and about, the about label
 * carrying the app's version name. onCreate binds the views in setupView before initdate fills
 * them, since initdate writes through the fields setupView assigns. Every click goes to onClick,
 * which switches on view id: back finishes the screen, and the two rows open screens 21 and 16
 * through UiCommon.showActivity.
 */
package com.calviren.dc.activity.account;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.activity.ExActivity;
import com.calviren.dc.utils.UiCommon;

public class SettingActivity extends ExActivity implements View.OnClickListener{

	private ImageView btnLeft;
	private TextView tvTitle;
	private TextView tv_about;
	private LinearLayout mineinfo_feedback;
	private LinearLayout mineinfo_about;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		setupView();
		initdate();
	}
	private void setupView() {
		
		btnLeft = (ImageView) findViewById(R.id.btnLeft);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tv_about = (TextView) findViewById(R.id.tv_about);
		mineinfo_feedback = (LinearLayout) this.findViewById(R.id.mineinfo_feedback);
		mineinfo_about = (LinearLayout) this.findViewById(R.id.mineinfo_about);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		mineinfo_feedback.setOnClickListener(this);
		mineinfo_about.setOnClickListener(this);
	}
	private void initdate() {
		btnLeft.setImageResource(R.drawable.btn_back);
		tvTitle.setText(getResources().getString(R.string.mine_set));
		final String VersionName= UiCommon.INSTANCE.getCurr_VersionName();
		// The version name is appended right after the string resource, with no separator added
		// here.
		tv_about.setText(getResources().getString(R.string.mineinfo_about)+VersionName);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			this.finish();
			break;
		case R.id.mineinfo_feedback:
			UiCommon.INSTANCE.showActivity(
                    21, null);
			break;
		case R.id.mineinfo_about:
			UiCommon.INSTANCE.showActivity(
                    16, null);
			break;

		default:
			break;
			
		}
		
	}

}
