/*
 * Shows the list of conversations in a SlideListView, whose adapter is given the chatCatalogs
 * list. The first onCreateView inflates the root view once, opens the database and starts
 * GetMsgListTask to load every conversation in the background. Later calls return the same view.
 * updataUi merges live updates into the list. A tap on a row opens screen 27 with its contact and
 * zeroes its unread count, and the adapter's delete callback removes the entry. isChange marks
 * changes so the next onResume redraws the list.
 */
package com.calviren.dc.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.activity.HomeActivity;
import com.calviren.dc.adapter.MessageAdapter;
import com.calviren.dc.beans.ChatCatalog;
import com.calviren.dc.beans.ChatMsg;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.slidelistview.SlideListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 消息列表
 *
 */
public class MessageFragment extends Fragment {

    /**
     * Set by an unchecked cast in onAttach, so the host must be a HomeActivity.
     */
    private HomeActivity activity;

    private SlideListView myList;

    private MessageAdapter adapter;

    private Database db;

    /**
     * Kept across onCreateView calls so the list, adapter and first load are set up only once.
     */
    private View rootView;

    /**
     * The adapter is given this list in setupView. Changes made here must be followed by
     * notifyDataSetChanged to show up.
     */
    private List<ChatCatalog> chatCatalogs = new ArrayList<ChatCatalog>();

    /**
     * Set by row taps and updataUi, and cleared in onResume after the adapter has been notified.
     */
    private boolean isChange = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (HomeActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Only the first call inflates the view, opens the database and starts the load.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.message_list, container, false);
            initData();
            setupView(rootView);

            new GetMsgListTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // A view can have only one parent, so the cached view is detached from its previous
        // container before it is returned again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * db must exist before GetMsgListTask runs, because its doInBackground reads from it.
     */
    private void initData() {
        db = new DatabaseImpl(activity);
    }

    private void setupView(View view) {
        ((TextView) view.findViewById(R.id.tvTitle)).setText(R.string.calviren41);
        myList = (SlideListView) view.findViewById(R.id.myList);
        adapter = new MessageAdapter(activity);
        adapter.setList(chatCatalogs);
        myList.setAdapter(adapter);
        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the AdapterView, so position is resolved the same way the
                // list displays it.
                ChatCatalog chatCatalog = (ChatCatalog) parent.getItemAtPosition(position);
                if (chatCatalog != null && chatCatalog.getContactItem() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("contact", chatCatalog.getContactItem());
                    UiCommon.INSTANCE.showActivity(27, bundle);
                }
                if (chatCatalog != null) {
                    // The count is zeroed only in memory; isChange makes onResume redraw the row.
                    chatCatalog.setUnreadnum(0);
                }
                isChange = true;
            }
        });
        adapter.setListener(new MessageAdapter.OnDeleteFavListener() {

            @Override
            public void onDeleteSuccess(ChatCatalog chatCatalog) {
                // remove drops the first entry that is equal to the deleted one under
                // ChatCatalog's equals.
                chatCatalogs.remove(chatCatalog);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onDeleteFaile(ChatCatalog chatCatalog) {
                UiCommon.INSTANCE.showTip("删除失败");
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Merges one conversation into the list. The first entry whose chatid matches, ignoring case,
     * is updated in place; otherwise the entry is added. The list is then sorted by ChatCatalog's
     * natural order. The adapter is notified here, so call this on the main thread. chatCatalog's
     * message and its fromid must be non-null. Before the view is set up it does nothing: the first
     * load (GetMsgListTask) reads every conversation from the database.
     */
    public synchronized void updataUi(ChatCatalog chatCatalog) {
        if (adapter == null) {
            return;
        }

        boolean isFind = false;
        ChatMsg chatMsg = chatCatalog.getChatMsg();
        for (ChatCatalog tempCatalog : chatCatalogs) {
            if (tempCatalog.getChatid().equalsIgnoreCase(chatCatalog.getChatid())) {
                tempCatalog.setChatMsg(chatCatalog.getChatMsg());
                tempCatalog.setMessageid(chatCatalog.getMessageid());
                tempCatalog.setUnreadnum(chatCatalog.getUnreadnum());
                tempCatalog.setTime(chatCatalog.getTime());
                if (chatCatalog.getContactItem() != null) {
                    tempCatalog.setContactItem(chatCatalog.getContactItem());
                }
                isFind = true;
                break;
            }
        }
        // A second pass: the conversation whose chatid equals the message's sender id also gets
        // any new contact. It can be the same entry as the first pass or a different one.
        for (ChatCatalog tempCatalog : chatCatalogs) {
            if (chatMsg.getFromid().equalsIgnoreCase(tempCatalog.getChatid())) {
                if (chatCatalog.getContactItem() != null) {
                    tempCatalog.setContactItem(chatCatalog.getContactItem());
                }
                break;
            }
        }
        if (!isFind) {
            // A new conversation is inserted at the front; the sort that follows decides where it
            // ends up.
            chatCatalogs.add(0, chatCatalog);
        }
        Collections.sort(chatCatalogs);
        adapter.notifyDataSetChanged();
        isChange = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("devlog", "MessageFragment--onResume");
        // Redraws once for the changes recorded while the fragment was away, then clears the flag.
        if (isChange) {
            adapter.notifyDataSetChanged();
            isChange = false;
        }
        MobclickAgent.onPageStart("MessageFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MessageFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("devlog", "MessageFragment--onDestroy");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            Log.e("devlog", "MessageFragment--unhidden");
        }
    }

    /**
     * Reads all conversations from the database on a worker thread. The result replaces the list's
     * contents in place, so the adapter keeps the same list object; a null result leaves the list
     * as it is.
     */
    class GetMsgListTask extends LoadingDialog<Void, List<ChatCatalog>> {
        public GetMsgListTask(Context activity) {
            super(activity, false, true);
        }

        @Override
        public List<ChatCatalog> doInBackground(Void... params) {
            return db.getChatCatalogs();
        }

        @Override
        public void doStuffWithResult(List<ChatCatalog> result) {
            if (result != null) {
                chatCatalogs.clear();
                chatCatalogs.addAll(result);
                adapter.notifyDataSetChanged();
            }
        }

    }
}
