package com.calviren.dc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.adapter.SelectNationalityAdatper;
import com.calviren.dc.beans.Natiionality;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.LoadingDialog;

import java.util.ArrayList;

public class SelectNationalityActivity extends ExActivity {

	private SelectNationalityAdatper adapter;
	private ListView list_n;
	private ImageView btnLeft;
	private TextView tvTitle;
	private String natecode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectnationality);

		Intent intent = getIntent();
		Bundle aBundle = intent.getExtras();
		if (aBundle != null) {
			if (aBundle.containsKey("code")) {
				natecode = aBundle.getString("code");
			}
		}

		setupView();
		initdate();
	}

	private void setupView() {

		btnLeft = (ImageView) findViewById(R.id.btnLeft);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		list_n = (ListView) findViewById(R.id.list_n);

		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		list_n.setOnItemClickListener(itemClickListener);

	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (position < 0) {
				return;
			} else {
				Intent intent = new Intent();
				intent.putExtra("code", adapter.getList().get(position));
				setResult(1, intent);
				finish();
			}
		}
	};

	private void initdate() {
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setImageResource(R.drawable.btn_back);
		tvTitle.setText(getResources().getString(R.string.mineinfo_nationality));
		adapter = new SelectNationalityAdatper(this);
		adapter.setSelectKey(natecode);
		list_n.setAdapter(adapter);
		GetNationalitylist task = new GetNationalitylist(this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * 获取国籍列表
	 */
	class GetNationalitylist extends
			LoadingDialog<Void, ArrayList<Natiionality>> {

		public GetNationalitylist(Activity activity) {
			super(activity, false, true);
		}

		@Override
		public ArrayList<Natiionality> doInBackground(Void... params) {
			return UiCommon.INSTANCE.getlistofNat();
		}

		@Override
		public void doStuffWithResult(ArrayList<Natiionality> result) {

			if (result.size() > 0) {
				adapter.setList(result);
			}
		}
	}
}
