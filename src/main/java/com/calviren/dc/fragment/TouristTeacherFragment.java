/*
 * Shows visitors a list of teachers, fed by one background request and refreshed by pulling down.
 * onCreateView inflates and wires the layout once and starts the first fetch. GetVisitorTeachers
 * stores the decoded list in a field off the UI thread, hands it to the adapter afterward, and
 * ends the pull animation on every run except the first. Tapping a row opens screen 28 with that
 * teacher's id and nickname, and onResume/onPause report the page to Umeng analytics.
 */
package com.calviren.dc.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.calviren.dc.R;
import com.calviren.dc.activity.TouristHomeActivity;
import com.calviren.dc.adapter.TouristTeacherAdapter;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.VisitorTeacher;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.pullableview.PullToRefreshLayout;
import com.calviren.dc.widget.pullableview.PullableListView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class TouristTeacherFragment extends Fragment {

	// 主要内容布局
	private View rootView;
	private TouristHomeActivity activity;
	private TouristTeacherAdapter adapter;
	private List<VisitorTeacher> teachers;
	// 下拉刷新布局
	private PullToRefreshLayout refresh_view;
	// 上拉加载更多布局
	private PullableListView content_view;
	/** 是否第一次访问 */
	private boolean isFirst = true;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (TouristHomeActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is built and loaded only once; later calls reuse the view after detaching it
		// from its old parent, since a view can have only one.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_tourist_teacher,
					container, false);
			setupView(rootView);
			new GetVisitorTeachers(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	private void setupView(View view) {
		refresh_view = (PullToRefreshLayout)view.findViewById(R.id.refresh_view);
		refresh_view.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				new GetVisitorTeachers(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			// Left empty because pulling up is turned off below.
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			}
		});
		// 设置是否可以上拉
		refresh_view.setCanPuLLUP(false);
		content_view = (PullableListView)view.findViewById(R.id.content_view);
		content_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// The adapter supplies the row object; a null item opens nothing.
				VisitorTeacher teacher = (VisitorTeacher) parent.getItemAtPosition(position);
				if (teacher != null) {
					Bundle bundle=new Bundle();	
					bundle.putString("uid",teacher.getUid());	//用户id
					bundle.putString("name",teacher.getNickname());	//用户昵称
					UiCommon.INSTANCE.showActivity(28, bundle);
				}
			}
		});
		
		adapter = new TouristTeacherAdapter(activity);
		content_view.setAdapter(adapter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Must stay paired with onPageEnd in onPause under the same page name for the page time to
		// be counted.
		MobclickAgent.onPageStart("TeacherFragment"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TeacherFragment");
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	class GetVisitorTeachers extends
			LoadingDialog<Integer, AllResponse> {

		public GetVisitorTeachers(Context activity) {
			super(activity, false, true);
		}

		@Override
		public AllResponse doInBackground(Integer... params) {
			AllResponse allResponse = GetApi.getVisitorTeachers();
			if (allResponse.getCode() == 1) {
				VisitorTeacher tempTeacher = allResponse.getEData(VisitorTeacher.class);
				if (tempTeacher != null) {
					// Replaces the list reference, which stays null until the first successful
					// response.
					teachers = tempTeacher.getEList(VisitorTeacher.class);
				}
			}
			return allResponse;
		}
		
		@Override
		public void onPostExecute(AllResponse result) {
			super.onPostExecute(result);
			// The first fetch comes from onCreateView rather than a pull, so the refresh is only
			// finished from the second run on, with 0 passed as the finish state.
			if (!isFirst) {
				refresh_view.refreshFinish(0);
			} else {
				isFirst = false;
			}
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			// A failed request or a null list leaves the adapter's current rows unchanged.
			if (result.getCode() == 1 && teachers != null) {
				adapter.setList(teachers);
			}
		}
	}
}
