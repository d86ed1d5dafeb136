/*
 * Binds chat catalog entries to swipeable rows, each with a front layout and a right-hand back
 * layout that holds a delete button. getView fills a row from the catalog's contact (head picture,
 * nickname), its time, its unread count and its last message, and uses a fixed string resource for
 * each non-text message type it knows. Tapping delete starts DeleteChatCatalogTask on the thread
 * pool. The task removes the chat and its catalog entry from the local database and then reports
 * to the OnDeleteFavListener set through setListener, so that listener has to be set before a
 * delete is tapped.
 */
package com.calviren.dc.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.beans.ChatCatalog;
import com.calviren.dc.beans.ChatMsg;
import com.calviren.dc.beans.ContactItem;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.slidelistview.SlideBaseAdapter;
import com.calviren.dc.widget.slidelistview.SlideListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

public class MessageAdapter extends SlideBaseAdapter<ChatCatalog> {
    
    /**
     * Turns the catalog's epoch-millisecond time into a text timestamp, which UiCommon then turns
     * into the date string shown in the row; it is used only from getView.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    private Database db;
    private OnDeleteFavListener listener;
    
    public MessageAdapter(Activity context) {
        super(context);
        db = new DatabaseImpl(context);
        // Head pictures show the default head icon while loading, for an empty URI and on failure.
        // They are cached in memory and on disk, and decoded as RGB_565, which takes two bytes per
        // pixel against four for ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.icon_head_default)
                .showImageForEmptyUri(R.drawable.icon_head_default)
                .showImageOnFail(R.drawable.icon_head_default).cacheInMemory(true)
                .cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

    }
    
    /**
     * Delegates unchanged, so each row's slide mode is whatever SlideBaseAdapter decides for it.
     */
    @Override
    public SlideListView.SlideMode getSlideModeInPosition(int position) {
        return super.getSlideModeInPosition(position);
    }
    
    /**
     * Returns 0 for every position, while the front and right back views name real layout
     * resources.
     */
    @Override
    public int getLeftBackViewId(int position) {
        return 0;
    }
    
    @Override
    public int getFrontViewId(int position) {
        return R.layout.message_list_item;
    }
    
    @Override
    public int getRightBackViewId(int position) {
        return R.layout.message_item_right;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }
    
    @Override
    public int getViewTypeCount() {
        return 1;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up once per inflated row and kept in a ViewHolder tag, so
        // recycled rows skip findViewById.
        if(convertView == null){
            convertView = createConvertView(position);
            holder = new ViewHolder();
            holder.llTopLine = (LinearLayout) convertView.findViewById(R.id.llTopLine);
            holder.ivHead = (ImageView) convertView.findViewById(R.id.ivHead);
            holder.relNum = (RelativeLayout) convertView.findViewById(R.id.relNum);
            holder.tvMsgNum = (TextView) convertView.findViewById(R.id.tvMsgNum);
            holder.llContent = (LinearLayout) convertView.findViewById(R.id.llContent);
            holder.tvNickname = (TextView) convertView.findViewById(R.id.tvNickname);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            holder.delete = (TextView) convertView.findViewById(R.id.delete);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // Only the first row shows the top line; every other row must hide it explicitly, because
        // a recycled view may have been row 0 before.
        if (position == 0) {
            holder.llTopLine.setVisibility(View.VISIBLE);
        } else {
            holder.llTopLine.setVisibility(View.GONE);
        }
        ChatCatalog chatCatalog = mList.get(position);
        ContactItem item  = chatCatalog.getContactItem();
        // Without a contact item, the head and nickname views are not touched on this bind.
        if(item != null){
            if(item.getHeadpicpath() != null && item.getHeadpicpath().length() > 0){
                imageLoader.displayImage(item.getHeadpicpath(), holder.ivHead, options);
            }else{
                holder.ivHead.setImageResource(R.drawable.icon_head_default);
            }
            if(item.getNickname() != null && item.getNickname().length() > 0){
                holder.tvNickname.setText(item.getNickname());
            }else{
                holder.tvNickname.setText("");
            }
        }
        // A time of 0 means no time and clears the view; any other value is taken as milliseconds,
        // formatted as yyyy-MM-dd HH:mm:ss and passed to getDateString.
        if(chatCatalog.getTime() != 0){
            String time = format.format(new Date(chatCatalog.getTime()));
            holder.tvTime.setText(UiCommon.INSTANCE.getDateString(time));
        } else {
            holder.tvTime.setText("");
        }

        // An unread count of 3 shows the badge with "3". Zero or less hides both badge views with
        // INVISIBLE, so they keep their space in the row.
        if (chatCatalog.getUnreadnum() > 0) {
            holder.tvMsgNum.setVisibility(View.VISIBLE);
            holder.relNum.setVisibility(View.VISIBLE);
            holder.tvMsgNum.setText(chatCatalog.getUnreadnum() + "");
        } else {
            holder.tvMsgNum.setVisibility(View.INVISIBLE);
            holder.relNum.setVisibility(View.INVISIBLE);
        }
        
        if (chatCatalog.getChatMsg() != null) {
            ChatMsg msg = chatCatalog.getChatMsg();
            String content = "";
            // Only type "0" shows the message text itself, after unescaping Java escape sequences
            // stored in the content. Types "2", "1" and "6" each show a fixed string resource, and
            // any other type shows an empty string. getMessageType is dereferenced directly, so a
            // message must carry a type.
            if (msg.getMessageType().equalsIgnoreCase("0")) {// 文字
                holder.tvContent.setText(content + StringEscapeUtils.unescapeJava(msg.getContent()));
            } else if (msg.getMessageType().equalsIgnoreCase("2")) {
                holder.tvContent.setText(content + mContext.getString(R.string.chat8));
            } else if (msg.getMessageType().equalsIgnoreCase("1")) {
                holder.tvContent.setText(content + mContext.getString(R.string.chat7));
            } else if (msg.getMessageType().equalsIgnoreCase("6")) {
                holder.tvContent.setText(content + mContext.getString(R.string.calviren61));
            } else {
                holder.tvContent.setText(content);
            }

        } else {
            holder.tvContent.setText("");
        }
        // A new listener is set on every bind, so the delete button of a recycled row always
        // targets the catalog currently bound to it.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                    new DeleteChatCatalogTask(mContext, chatCatalog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                
            }
        });
        return convertView;
    }
    
    /**
     * Holds a row's child views; it is filled once when the row is created and read back from the
     * view tag afterwards.
     */
    class ViewHolder {
        LinearLayout llTopLine;
        ImageView ivHead;
        RelativeLayout relNum;
        TextView tvMsgNum;
        LinearLayout llContent;
        TextView tvNickname;
        TextView tvContent;
        TextView tvTime;
        TextView delete;
    }
    
    /**
     * Runs the delete off the UI thread through LoadingDialog, whose constructor gets the loading
     * and load-failure string resources.
     */
    private class DeleteChatCatalogTask extends LoadingDialog<Void, Boolean> {

        private ChatCatalog chatCatalog;

        public DeleteChatCatalogTask(Context activity,ChatCatalog chatCatalog) {
            super(activity, R.string.loading, R.string.load_fail);
            this.chatCatalog = chatCatalog;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // The result is true whenever a catalog was given, without checking what the database
            // calls returned; a null catalog gives false.
            Boolean success = false;
            if(chatCatalog != null){
                // Chat rows are deleted before the catalog entry, and both deletes use the same
                // chat id.
                db.deleteChat(chatCatalog.getChatid());
                db.deleteChatCatalog(chatCatalog.getChatid());
                success = true;
            }
            return success;
        }
        @Override
        public void doStuffWithResult(Boolean success) {
            if(success){
                listener.onDeleteSuccess(chatCatalog);
            }else{
                listener.onDeleteSuccess(chatCatalog);
            }
        }
    }
    
    public OnDeleteFavListener getListener() {
        return listener;
    }
    
    public void setListener(OnDeleteFavListener listener) {
        this.listener = listener;
    }
    
    /**
     * Callback that receives the catalog the delete task worked on.
     */
    public interface OnDeleteFavListener {
        public void onDeleteSuccess(ChatCatalog catalog);
        
        public void onDeleteFaile(ChatCatalog catalog);
    }
}
