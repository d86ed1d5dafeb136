/*
 * Loads a paged list of replies from GetApi.getReplyList into a pull-to-refresh list. Page 0 is
 * fetched on create, on pull-down and on an OK activity result, and the next page is fetched on
 * pull-up. Each fetch runs in GetReplyListTask: doInBackground turns the operation code and the
 * stored page index into start and end offsets, drops repeats on load-more and sets whether
 * pull-up stays on. doStuffWithResult then replaces or appends the adapter's rows. PAGE_INDEX
 * carries the last page loaded from one task to the next, and isFirst keeps the first fetch from
 * finishing a pull gesture that never started.
 */
package com.calviren.dc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.adapter.MyReplyAdapter;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.Reply;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.pullableview.PullToRefreshLayout;
import com.calviren.dc.widget.pullableview.PullableListView;

import java.util.ArrayList;
import java.util.List;

public class MyReplyActivity extends ExActivity{

	
	/**
	 * Set to the refreshed page in doStuffWithResult; load-more batches are checked against it for
	 * repeated comment ids.
	 */
	private List<Reply> replys = new ArrayList<Reply>();
	private PullToRefreshLayout refresh_view;
	private PullableListView content_view;	
	private MyReplyAdapter adapter;

	private static final int PAGE_SIZE = 10;
	/**
	 * Static, so every instance of this activity shares it; it holds the page of the last
	 * successful fetch and is the base that load-more adds one to.
	 */
	private static int PAGE_INDEX = 0;
	private boolean canLoadMore = false;
	/**
	 * True until the first task's onPostExecute, which skips refreshFinish and loadmoreFinish
	 * because that fetch came from onCreate, not from a pull.
	 */
	private boolean isFirst = true;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myreply);
		setupView();	

		// Operation 1 means refresh, so the task ignores the page passed here and asks for page 0.
		new GetReplyListTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1, PAGE_INDEX);
	}

	private void setupView()
	{		
		ImageView btnLeft = (ImageView) findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.calviren44);
		
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		refresh_view.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				new GetReplyListTask(MyReplyActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1, PAGE_INDEX);
			}
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				new GetReplyListTask(MyReplyActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2, PAGE_INDEX);
			}

		});
		refresh_view.setCanPuLLUP(true);
		
		content_view = (PullableListView) findViewById(R.id.content_view);
		content_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				

			}
		});

		
		adapter = new MyReplyAdapter(MyReplyActivity.this);
		content_view.setAdapter(adapter);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from an activity started for a result reloads the list from page 0.
		if(resultCode == RESULT_OK)
		{
			new GetReplyListTask(MyReplyActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1, PAGE_INDEX);
		}
	}
	
	
	
	//获取回复列表
	class GetReplyListTask extends LoadingDialog<Integer, AllResponse> {

		/**
		 * 1 means refresh and any other value means load-more; onPostExecute and doStuffWithResult
		 * read it again to pick which gesture to finish and whether to replace or append.
		 */
		private int operation;
		private int page;
		/**
		 * Stays null when the request fails or the payload has no list, and then doStuffWithResult
		 * changes nothing.
		 */
		private List<Reply> tempReplys;
		
		public GetReplyListTask(Context context) {
			super(context, false, true);
		}

		@Override
		public AllResponse doInBackground(Integer... params) {
			operation = params[0];
			page = params[1];
			if (operation == 1) {
				page = 0;
			} else {
				page = page + 1;
			}
			// Example: PAGE_INDEX 2 with load-more gives page 3, so offsets 30 and 40; a refresh
			// always asks for 0 and 10.
			int sindex = page * PAGE_SIZE;
			int eindex = (page + 1) * PAGE_SIZE;
			AllResponse allResponse = GetApi.getReplyList(sindex, eindex);
			if (allResponse != null && allResponse.getCode() == 1) {
				Reply tempReply = allResponse.getEData(Reply.class);
				if (tempReply != null) {
					tempReplys = tempReply.getEList(Reply.class);
					if (tempReplys != null) {
						int count = tempReplys.size();
						if (operation == 1) {
							replys.clear();
							if (tempReplys.size() > 0
									&& tempReplys.size() % PAGE_SIZE == 0) {
								canLoadMore = true;
								refresh_view.setCanPuLLUP(true);
							} else {
								canLoadMore = false;
								refresh_view.setCanPuLLUP(false);
							}
						} else {
							// drop entries already shown in the list
							for (int i = tempReplys.size() - 1; i >= 0; i--) {
								// The outer loop runs from the end so remove(i) never shifts an
								// index still to be checked; ids match ignoring case, and the
								// break stops at the first match.
								for (int j = 0; j < replys.size(); j++) {
									if (tempReplys.get(i).getCommentid()
											.equalsIgnoreCase(replys.get(j).getCommentid())) {
										tempReplys.remove(i);
										break;
									}
								}
							}
						}
						// On load-more this checks the batch as the server sent it, so a full page
						// with repeats dropped keeps pull-up on.
						if (count > 0
								&& count % PAGE_SIZE == 0) {
							// Example: a batch of 10 or 20 rows keeps pull-up on; 7 or 0 rows turn
							// it off.
							canLoadMore = true;
							refresh_view.setCanPuLLUP(true);
						} else {
							canLoadMore = false;
							refresh_view.setCanPuLLUP(false);
						}
					}
				}
				// Only a response with code 1 moves the page on, so a failed load-more asks for
				// the same page next time.
				PAGE_INDEX = page;
			}
			return allResponse;
		}

		@Override
		public void onPostExecute(AllResponse result) {
			super.onPostExecute(result);
			if (!isFirst) {
				if (operation == 1) {
					refresh_view.refreshFinish(0);
				} else {
					refresh_view.loadmoreFinish(0);
				}
			} else {
				isFirst = false;
			}
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			if (result.getCode() == 1 && tempReplys != null) {
				if (operation == 1) {
					// The fetched list object itself becomes replys, while load-more below only
					// hands the filtered batch to addList.
					replys = tempReplys;
					adapter.setList(tempReplys);
				} else {
					adapter.addList(tempReplys);
				}
			}
		}
	}
}
