/*
 * Shows the user's favourite topics in a sliding list with pull-to-refresh and load-more, and puts
 * the server's total count in the title. Every onResume, the first one included, starts a refresh
 * GetTopicListTask; pulls start tasks with operation 1 (refresh) or 2 (load more) and the static
 * PAGE_INDEX. A delete reported by the adapter removes the topic locally, lowers total and raises
 * deletecount, and the next load-more subtracts deletecount from its range.
 */
package com.calviren.dc.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.adapter.SlideFavAdapter;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.FavTopic;
import com.calviren.dc.beans.Topic;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.pullableview.PullToRefreshLayout;
import com.calviren.dc.widget.slidelistview.SlideListView;

import java.util.ArrayList;
import java.util.List;

public class FavActivity extends ExActivity {

	private List<Topic> topics = new ArrayList<Topic>();
	/**
	 * Counts deletions since the last refresh; a refresh task sets it back to 0.
	 */
	private int deletecount = 0;
	private SlideListView listview;
	private SlideFavAdapter adapter;

	private static final int PAGE_SIZE = 15;
	private static int PAGE_INDEX = 0;
	private PullToRefreshLayout refreshLayout;
	private boolean canLoadMore = false;
	private boolean isFirst = true;
	private TextView tvTitle;
	private ImageView btnLeft;
	/**
	 * The server's total number of favourites, lowered by one on each successful delete.
	 */
	private int total;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fav2);
		setupView();
		initdate();
	}

	private void setupView() {
		btnLeft = (ImageView) findViewById(R.id.btnLeft);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FavActivity.this.finish();
			}
		});

		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);

		listview = (SlideListView) findViewById(R.id.listView);
		refreshLayout
				.setOnRefreshListener(new MyListener());
		refreshLayout.setCanPuLLUP(true);
		adapter = new SlideFavAdapter(this, 0);
		adapter.setListener(new SlideFavAdapter.OnDeleteFavListener() {

			@Override
			public void onDeleteSuccess(String topicid) {
				// Removes the first topic whose id matches, ignoring case; deletecount and total
				// change even when no topic matches.
				if (topics != null && topics.size() > 0)
					for (int i = 0; i < topics.size(); i++) {
						if (topicid
								.equalsIgnoreCase(topics.get(i).getTopicid())) {
							topics.remove(i);
							break;
						}
					}
				deletecount++;
				adapter.setList(topics);
				// For example, with total 12, one delete shows the fav string followed by "(11)".
				tvTitle.setText(String.format(
						getResources().getString(R.string.fav) + "(%1$d)",
						--total));
				UiCommon.INSTANCE.showTip("删除成功");
			}

			@Override
			public void onDeleteFaile(String topicid) {
				UiCommon.INSTANCE.showTip("删除失败");

			}
		});

		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				// position indexes topics directly, the same list last handed to the adapter.
				bundle.putString("topicid", topics.get(position).getTopicid());
				bundle.putString("userid", topics.get(position).getUserid());
				UiCommon.INSTANCE.showActivityForResult(18, bundle, 0);
			}
		});
	}

	private void initdate() {
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setImageResource(R.drawable.btn_back);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The refresh runs on every resume, so coming back from the topic screen reloads from page
		// 0.
		new GetTopicListTask(this).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, 1, PAGE_INDEX);
	}

	class MyListener implements PullToRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			// 下拉刷新
			new GetTopicListTask(FavActivity.this)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1,
							PAGE_INDEX);
		}

		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			// 上拉加载更多
			new GetTopicListTask(FavActivity.this)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2,
							PAGE_INDEX);

		}
		
	}
	

	/***************************** 获取收藏列表 *********************************/
	class GetTopicListTask extends LoadingDialog<Integer, AllResponse> {
		private int operation;
		private int page;
		private List<Topic> tempTopics;
		// Copied on the UI thread that makes the task, as deletions and refreshes change topics.
		private List<Topic> shown = new ArrayList<Topic>(topics);

		public GetTopicListTask(Context activity) {
			super(activity, false, true);
		}

		@Override
		public AllResponse doInBackground(Integer... params) {
			operation = params[0];
			page = params[1];
			// Operation 1 reloads from page 0 and clears deletecount; any other value moves on one
			// page.
			if (operation == 1) {
				deletecount = 0;
				page = 0;
			} else
				page++;
			// For example, after 3 deletions, loading page 1 asks for 12 to 27 instead of 15 to
			// 30.
			int sindex = page * PAGE_SIZE;
			int eindex = (page + 1) * PAGE_SIZE;
			// 已删除的条目会让后续数据前移，加载更多时需要扣除
			if (operation == 2) {
				sindex = sindex - deletecount;
				eindex = eindex - deletecount;
			}
			final AllResponse response = GetApi.favoriteTopicList(sindex,
					eindex);
			if (response.getCode() == 1) {

				FavTopic tempTopic = response.getEData(FavTopic.class);
				if (tempTopic != null) {
					tempTopics = tempTopic.getEList(Topic.class);
					if (tempTopics != null) {
						if (operation == 1) {
							if (tempTopics.size() > 0
									&& tempTopics.size() % PAGE_SIZE == 0) {
								canLoadMore = true;
								refreshLayout.setCanPuLLUP(true);
							} else {
								canLoadMore = false;
								refreshLayout.setCanPuLLUP(false);
							}
						} else {
							// Walks backwards so removals keep indexes valid, and drops fetched
							// topics whose id already appears in the shown snapshot.
							for (int i = tempTopics.size() - 1; i >= 0; i--) {
								for (int j = 0; j < shown.size(); j++) {
									if (tempTopics
											.get(i)
											.getTopicid()
											.equalsIgnoreCase(
													shown.get(j).getTopicid())) {
										tempTopics.remove(i);
										break;
									}
								}
							}
						}
						// For load-more, this check uses the size after duplicates are removed, so
						// a page with a duplicate turns pull-up off.
						if (tempTopics.size() > 0
								&& tempTopics.size() % PAGE_SIZE == 0) {
							canLoadMore = true;
							refreshLayout.setCanPuLLUP(true);
						} else {
							canLoadMore = false;
							refreshLayout.setCanPuLLUP(false);
						}
					}
					// The title count comes from the server total and is updated only on a successful
					// response that carries it.
					total = tempTopic.getCount();
					// The page index moves only when the response has a payload.
					PAGE_INDEX = page;
				}
			}
			return response;
		}

		@Override
		public void onPostExecute(AllResponse result) {
			super.onPostExecute(result);
			if (!isFirst) {
				if (operation == 1) {
					refreshLayout.refreshFinish(0);
				} else {
					refreshLayout.loadmoreFinish(0);
				}
			} else {
				isFirst = false;
			}
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			if (result.getCode() == 1 && tempTopics != null) {
				if (operation == 1) {
					// Refresh replaces topics with the new list and load-more appends to it;
					// either way the title shows the latest total.
					topics = tempTopics;
					adapter.setList(topics);
				} else {
					topics.addAll(tempTopics);
					adapter.setList(topics);
				}
				tvTitle.setText(String.format(
						getResources().getString(R.string.fav) + "(%1$d)",
						total));
			}
		}

	}

}
