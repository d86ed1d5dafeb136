/*
 * Shows a paged, pull-to-refresh list of topics for a theme passed in the extras, and opens a
 * screen for creating a new topic. GetTopicListTask takes an operation (1 to refresh, anything
 * else to load the next page) and the current page index. It fetches one PAGE_SIZE window from
 * GetApi, and in doInBackground updates topics, canLoadMore, the pull-up switch and the static
 * PAGE_INDEX. doStuffWithResult then replaces or extends the adapter's list. onCreate, a pull-down
 * and a RESULT_OK return each start a refresh; a pull-up starts a load-more.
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
import com.calviren.dc.adapter.TopicListAdapter;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.Topic;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.pullableview.PullToRefreshLayout;
import com.calviren.dc.widget.pullableview.PullableListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class TopicListActivity extends ExActivity {
    private static final int PAGE_SIZE = 15;
    /**
     * Static, so it is shared by every instance of this activity and keeps its value after one
     * finishes; it is only written after a successful response.
     */
    private static int PAGE_INDEX = 0;

    private TextView tvTitle;
    private String themeid, themename;
    private int type;

    private PullToRefreshLayout refresh_view;
    private PullableListView content_view;
    private TopicListAdapter adapter;
    private List<Topic> topics = new ArrayList<>();
    private boolean canLoadMore = false;
    /**
     * The first task, started from onCreate, has no pull gesture to end, so onPostExecute uses
     * this flag to skip the finish call once.
     */
    private boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_list);
        initData();
        setupView();
        // Operation 1 is a refresh; it always fetches page 0 whatever PAGE_INDEX holds.
        new GetTopicListTask(this).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, 1, PAGE_INDEX);

    }

    private void initData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            themeid = bundle.getString("themeid");
            themename = bundle.getString("themename");
            // getInt yields 0 when "type" is absent; the value goes to the adapter and to the
            // new-topic bundle.
            type = bundle.getInt("type");
        }
        
        Database db = new DatabaseImpl(this);
        // Called on every open with themeid, which is null when no extras were passed.
        db.updateSquare(themeid);
    }

    private void setupView() {
        ImageView btnLeft = (ImageView) findViewById(R.id.btnLeft);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView btnRight = (ImageView) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setImageResource(R.drawable.icon_new);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle aBundle = new Bundle();

                // The new-topic screen receives a Topic carrying only the theme id, plus
                // topic_type 0.
                Topic t = new Topic();
                t.setThemeid(themeid);
                aBundle.putSerializable("topic", t);
                aBundle.putInt("type", type);
                aBundle.putInt("topic_type", 0);

                // Request code 0; onActivityResult refreshes on RESULT_OK without checking the
                // request code.
                UiCommon.INSTANCE.showActivityForResult(17, aBundle, 0);
            }
        });
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(themename);

        refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        refresh_view.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                new GetTopicListTask(TopicListActivity.this)
                        .executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, 1,
                                PAGE_INDEX);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                new GetTopicListTask(TopicListActivity.this)
                        .executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, 2,
                                PAGE_INDEX);
            }
        });
        // Enabled until the first response, which sets it from the size of the returned page.
        refresh_view.setCanPuLLUP(true);

        content_view = (PullableListView) findViewById(R.id.content_view);
        content_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            }
        });
        adapter = new TopicListAdapter(this, type);
        content_view.setAdapter(adapter);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            new GetTopicListTask(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, 1, PAGE_INDEX);
        }
    }

    class GetTopicListTask extends LoadingDialog<Integer, AllResponse> {
        private int operation, page;
        private List<Topic> tempTopics;

        public GetTopicListTask(Context context) {
            super(context, false, true);
        }

        @Override
        public AllResponse doInBackground(Integer... params) {
            operation = params[0];
            page = params[1];

            // Refresh resets to page 0; load-more advances one page. Example: PAGE_INDEX 2 on
            // load-more gives page 3, sindex 45 and eindex 60; refresh gives 0 and 15.
            if (operation == 1) {// 刷新数据
                page = 0;
            } else {// 加载下一页数据
                page++;
            }
            int sindex = page * PAGE_SIZE;
            int eindex = (page + 1) * PAGE_SIZE;
            AllResponse allResponse = GetApi.getTopicList(themeid, sindex,
                    eindex);
            if (allResponse != null && allResponse.getCode() == 1) {
                Topic tempTopic = allResponse.getEData(Topic.class);
                if (tempTopic != null) {
                    tempTopics = tempTopic.getEList(Topic.class);
                    if (tempTopics != null) {
                        // The count is taken before duplicates are removed, so the pull-up
                        // decision below follows the server's page size, not the filtered size.
                        int count = tempTopics.size();
                        if (operation == 1) {// 刷新数据,清空list并只添加加载的数据
                            // The shared list is cleared here, and doStuffWithResult then points
                            // it at the new page.
                            topics.clear();
                            if (tempTopics.size() > 0
                                    && tempTopics.size() % PAGE_SIZE == 0) {
                                canLoadMore = true;
                                refresh_view.setCanPuLLUP(true);
                            } else {
                                canLoadMore = false;
                                refresh_view.setCanPuLLUP(false);
                            }

                        } else {// 加载下一页数据
                            // 去除加载下来在现有list已存在的数据项
                            for (int i = tempTopics.size() - 1; i >= 0; i--) {
                                for (int j = 0; j < topics.size(); j++) {
                                    if (tempTopics.get(i).getTopicid()
                                            .equalsIgnoreCase(
                                                    topics.get(j).getTopicid())) {
                                        tempTopics.remove(i);
                                        break;
                                    }
                                }
                            }
                        }

                        // Pull-up is enabled only when the page the server sent is a positive
                        // multiple of PAGE_SIZE. With 15 it is enabled; with 14 or 0 it is disabled.
                        if (count > 0
                                && count % PAGE_SIZE == 0) {
                            canLoadMore = true;
                            refresh_view.setCanPuLLUP(true);
                        } else {
                            canLoadMore = false;
                            refresh_view.setCanPuLLUP(false);
                        }
                    }
                }
                // Only reached on a successful response, so a failed load-more leaves the index
                // alone and the next pull-up asks for the same page again.
                PAGE_INDEX = page;
            }

            return allResponse;
        }

        @Override
        public void onPostExecute(AllResponse result) {
            super.onPostExecute(result);

            // Ends the pull gesture that matches the operation: refreshFinish for refresh,
            // loadmoreFinish for load-more.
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
            // tempTopics stays null when the response carried no list, and then the adapter is
            // left unchanged.
            if (result.getCode() == 1 && tempTopics != null) {
                if (operation == 1) {// 刷新数据,清空list并只添加加载的数据
                    // The refreshed page becomes topics, the list that later load-more results are
                    // checked against for duplicates.
                    topics = tempTopics;

                    adapter.setList(tempTopics);
                    
                    // Records a TopicList analytics event through MobclickAgent on each successful
                    // refresh.
                    MobclickAgent.onEvent(TopicListActivity.this, "TopicList");
                } else {
                    // Load-more hands only the filtered new items to the adapter.
                    adapter.addList(tempTopics);
                }
            }
        }
    }

}
