/*
 * Lists topics from GetApi.getTopicsByUid in a slide list that supports deletes, shows the total
 * count in the title, and pages through the topics with pull-to-refresh. A reload from page 0 runs
 * on every onResume and on pull-down, and pull-up fetches the next page. GetTopicListTask computes
 * the offsets, drops repeats, records the total and the pull-up state, and then doStuffWithResult
 * puts the rows into topics and the adapter. Deletes reported by SlideFavAdapter remove the row
 * here, lower total and raise deletecount, which the next load-more subtracts from its offsets.
 * PAGE_INDEX and isFirst work as in the reply list.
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

public class MyThemeActivity extends ExActivity
{
	private List<Topic>	topics	= new ArrayList<Topic>();

	private TextView	tvTitle;
	private ImageView	btnLeft;
	private SlideFavAdapter	adapter;
	private SlideListView	listview;
	private PullToRefreshLayout refreshLayout;

	private static final int PAGE_SIZE = 15;
	/**
	 * Static and shared by all instances; holds the page of the last successful fetch.
	 */
	private static int PAGE_INDEX = 0;
	private boolean canLoadMore = false;
	private boolean isFirst = true;
	/**
	 * Deletions since the last refresh; a refresh sets it back to 0 because it starts again at
	 * offset 0.
	 */
	private int deletecount = 0;  //删除的数量

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fav2);
		setupView();
		initdate();

	}

	/**
	 * Topic count reported by the server on the last successful fetch, lowered by one for each
	 * delete so the title follows it without a reload.
	 */
	private int total;  //总数

	private void setupView()
	{
		btnLeft = (ImageView) findViewById(R.id.btnLeft);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btnLeft.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		listview = (SlideListView) findViewById(R.id.listView);
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				new GetTopicListTask(MyThemeActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1, PAGE_INDEX);
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				new GetTopicListTask(MyThemeActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2, PAGE_INDEX);
			}

		});
		refreshLayout.setCanPuLLUP(true);

		adapter = new SlideFavAdapter(MyThemeActivity.this, 1);
		adapter.setListener(new SlideFavAdapter.OnDeleteFavListener()
		{

			@Override
			public void onDeleteSuccess(String topicid)
			{
				// Removes only the first topic whose id matches ignoring case; deletecount and
				// total change even when no row matched.
				if (topics != null && topics.size() > 0)
				{
					for (int i = 0; i < topics.size(); i++)
					{
						if (topicid.equalsIgnoreCase(topics.get(i).getTopicid()))
						{
							topics.remove(i);
							break;
						}
					}
				}
				deletecount++;
				adapter.setList(topics);
				// --total decrements before formatting, so a total of 12 shows as (11).
				tvTitle.setText(String.format(getResources().getString(R.string.calviren43) + "(%1$d)", --total));
				UiCommon.INSTANCE.showTip("删除成功");
			}

			@Override
			public void onDeleteFaile(String topicid)
			{
				UiCommon.INSTANCE.showTip("删除失败");
			}
		});
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Bundle bundle = new Bundle();
				// position indexes topics directly, which holds only while the adapter shows
				// topics in the same order.
				bundle.putString("topicid", topics.get(position).getTopicid());
				bundle.putString("userid", topics.get(position).getUserid());
				UiCommon.INSTANCE.showActivityForResult(18, bundle, 0);

			}
		});
	}

	private void initdate()
	{
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setImageResource(R.drawable.btn_back);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Also runs right after onCreate, so this is the first load as well; each return to this
		// activity reloads page 0 and drops any later pages.
		new GetTopicListTask(MyThemeActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1, PAGE_INDEX);
	}

	//获取主题列表
	class GetTopicListTask extends LoadingDialog<Integer, AllResponse>
	{
		private int operation;
		private int page;
		private List<Topic> tempTopics;

		public GetTopicListTask(Context context)
		{
			super(context, false, true);
		}

		@Override
		public AllResponse doInBackground(Integer... params)
		{
			operation = params[0];
			page = params[1];
			if (operation == 1)
			{
				deletecount = 0;
				page = 0;
			}
			else
			{
				page = page + 1;
			}
			int sindex = page * PAGE_SIZE;
			int eindex = (page + 1) * PAGE_SIZE;
			// deleted items shift the server-side offsets of later pages
			if(operation == 2)
			{
				// Example: PAGE_INDEX 0 with 2 deletions gives page 1, offsets 15 and 30, shifted
				// to 13 and 28, so the two topics that moved up to positions 13 and 14 are still
				// fetched.
				sindex = sindex -deletecount;
				eindex = eindex - deletecount;
			}
			AllResponse allResponse = GetApi.getTopicsByUid( sindex, eindex);
			if (allResponse != null && allResponse.getCode() == 1)
			{
				FavTopic tempTopic = allResponse.getEData(FavTopic.class);
				if (tempTopic != null)
				{
					tempTopics = tempTopic.getEList(Topic.class);
					if (tempTopics != null)
					{
						int count = tempTopics.size();
						if (operation == 1)
						{
							if (tempTopics.size() > 0 && tempTopics.size() % PAGE_SIZE == 0)
							{
								canLoadMore = true;
								refreshLayout.setCanPuLLUP(true);
							}
							else
							{
								canLoadMore = false;
								refreshLayout.setCanPuLLUP(false);
							}
						}
						else
						{
							// drop entries already shown in the list
							for (int i = tempTopics.size() - 1; i >= 0; i--)
							{
								// The backward walk keeps remove(i) from shifting indices not yet
								// checked; topics match by id ignoring case.
								for (int j = 0; j < topics.size(); j++)
								{
									if (tempTopics.get(i).getTopicid().equalsIgnoreCase(topics.get(j).getTopicid()))
									{
										tempTopics.remove(i);
										break;
									}
								}
							}
						}

						// Uses the batch size before filtering: 15 or 30 rows keep pull-up on,
						// while 0 or 9 turn it off.
						if (count > 0 && count % PAGE_SIZE == 0)
						{
							canLoadMore = true;
							refreshLayout.setCanPuLLUP(true);
						}
						else
						{
							canLoadMore = false;
							refreshLayout.setCanPuLLUP(false);
						}

					}
				}
				// total updates whenever the payload is present, even when its list is null.
				if (tempTopic != null)
				{
					total = tempTopic.getCount();
				}
				PAGE_INDEX = page;
			}
			return allResponse;
		}

		@Override
		public void onPostExecute(AllResponse result)
		{
			super.onPostExecute(result);
			if (!isFirst)
			{
				if (operation == 1)
				{
					refreshLayout.refreshFinish(0);
				}
				else
				{
					refreshLayout.loadmoreFinish(0);
				}
			}
			else
			{
				isFirst = false;
			}
		}

		@Override
		public void doStuffWithResult(AllResponse result)
		{
			if (result.getCode() == 1 && tempTopics != null)
			{
				if (operation == 1)
				{
					// On refresh the fetched list becomes topics itself; on load-more the filtered
					// batch is appended and the whole list is handed to the adapter again.
					topics = tempTopics;
					adapter.setList(topics);
				}
				else
				{
					topics.addAll(tempTopics);
					adapter.setList(topics);
				}
				// The title shows the server total, not the number of rows loaded.
				tvTitle.setText(String.format(getResources().getString(R.string.calviren43) + "(%1$d)",total));
			}
		}
	}

}
