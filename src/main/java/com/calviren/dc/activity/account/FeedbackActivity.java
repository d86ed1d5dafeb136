/*
 * Feedback form with an advice field and a contact field. A shared text listener keeps the send
 * button dimmed and not clickable until both fields have text, and tapping send shows a tip and
 * closes the screen.
 */
package com.calviren.dc.activity.account;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.activity.ExActivity;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.MyTextWatcher;

public class FeedbackActivity extends ExActivity {

	private ImageView btnLeft;
	private TextView tvTitle, btnRight;
	private EditText et_advice, et_call;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		setupView();
		// initdate must follow setupView, because it uses the views found there and its
		// setClickable(false) must come after setOnClickListener, which makes a view clickable.
		initdate();
	}

	private void setupView() {
		btnLeft = (ImageView) findViewById(R.id.btnLeft);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btnRight = (TextView) findViewById(R.id.btnRight);
		btnLeft.setVisibility(View.VISIBLE);
		btnRight.setVisibility(View.VISIBLE);
		et_advice = (EditText) findViewById(R.id.et_advice);
		et_call = (EditText) findViewById(R.id.et_call);
		btnLeft.setImageResource(R.drawable.btn_back);
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FeedbackActivity.this.finish();
			}
		});

		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UiCommon.INSTANCE.showTip("已提交数据给客服");
				finish();
			}
		});

	}

	/**
	 * Both watchers share this listener, so it checks both fields whichever one changed; an edit
	 * to the contact field alone can enable the button once advice already has text.
	 */
	MyTextWatcher.WatchListener listener = new MyTextWatcher.WatchListener() {

		@Override
		public void onChanged() {
		}

		@Override
		public void afterChanged(Editable s) {
			String advice = et_advice.getText().toString();
			String contact = et_call.getText().toString();
			if (advice.length() > 0 && contact.length() > 0) {
				btnRight.setTextAppearance(FeedbackActivity.this,
						R.style.TextAppear_Theme_S_Size14);
				// Style and clickability change together, so the button's look matches whether a
				// tap will do anything.
				btnRight.setClickable(true);
			} else {
				btnRight.setTextAppearance(FeedbackActivity.this,
						R.style.TextAppear_Theme_D_Size14);
				btnRight.setClickable(false);
			}
		}
	};

	private void initdate() {
		btnRight.setText(getResources().getString(R.string.send));
		tvTitle.setText(getResources().getString(R.string.advicetitle));
		btnRight.setTextAppearance(this, R.style.TextAppear_Theme_D_Size14);
		btnRight.setClickable(false); 
		// Integer.MAX_VALUE is passed here where the register screen passes 50 and 16.
		MyTextWatcher watcher = new MyTextWatcher(et_advice, Integer.MAX_VALUE);
		watcher.setListener(listener);
		MyTextWatcher watcher2 = new MyTextWatcher(et_call, Integer.MAX_VALUE);
		watcher2.setListener(listener);
		et_advice.addTextChangedListener(watcher);
		et_call.addTextChangedListener(watcher2);
	}
}
