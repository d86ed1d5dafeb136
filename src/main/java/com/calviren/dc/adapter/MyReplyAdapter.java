/*
 * Binds a user's replies to list rows that show the replier, an optional voice clip and picture,
 * teacher details, a quoted earlier reply and the topic the reply belongs to. Voice clips are
 * queued on a shared MediaplayerManager, which the constructor gives iHandler; the handler swaps
 * wave frames on the ImageView carried in each message it receives. Tapping a picture collects the
 * remote image URLs of all replies and opens a viewer at the tapped one. Tapping the topic block
 * opens another screen with the topic and user ids. The PlayerListener callbacks are registered
 * but have empty bodies.
 */
package com.calviren.dc.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.beans.Reply;
import com.calviren.dc.utils.QuoteTextview;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.utils.demo.MediaplayerManager;
import com.calviren.dc.utils.yuyin.MediaplayerTask;
import com.calviren.dc.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class MyReplyAdapter extends ListAdapter<Reply> implements MediaplayerManager.PlayerListener {
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    /**
     * Uses default130_130 while loading, for an empty URI and on failure, with memory and disk
     * caching. It serves reply pictures, the replier's head and the author's head.
     */
    private DisplayImageOptions options2;
    /**
     * Rebuilt on every picture tap; it holds the image URLs handed to the viewer.
     */
    private List<String> imagelist;
    /**
     * Shared player; play requests from every row go through addPlayTask.
     */
    private MediaplayerManager manager;
    
    public MyReplyAdapter(Activity context) {
        super(context);
        
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.icon_head_default)
                .showImageForEmptyUri(R.drawable.icon_head_default)
                .showImageOnFail(R.drawable.icon_head_default).cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        options2 = new DisplayImageOptions.Builder().showStubImage(R.drawable.default130_130)
                .showImageForEmptyUri(R.drawable.default130_130)
                .showImageOnFail(R.drawable.default130_130).cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // iHandler is an instance field, and instance initialisers run before the constructor
        // body, so it is already set here even though it is declared further down.
        manager=MediaplayerManager.getInstance(context, iHandler);
        // Registers this adapter for the player's play, stop and completion callbacks.
        manager.setPlayListener(this);
    }
    
    
    /**
     * Each set has four frames, so a frame index in a message must be 0 to 3. A type of 1, 2 or 3
     * selects waves1, waves2 or waves3.
     */
    private int[] waves1 = {
            R.drawable.say_play1, R.drawable.say_play1_2, R.drawable.say_play1_3,
            R.drawable.say_play1_4
    };
    
    private int[] waves2 = {
            R.drawable.say_play2, R.drawable.say_play2_2, R.drawable.say_play2_3,
            R.drawable.say_play2_4
    };
    
    private int[] waves3 = {
            R.drawable.say_play3, R.drawable.say_play3_2, R.drawable.say_play3_3,
            R.drawable.say_play3_4
    };
    // Updates the wave icon of the playing voice; arg1 is the frame, arg2 the wave set
    Handler iHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            // Both message codes apply the same update: for example, arg1 2 with arg2 3 sets the
            // view to say_play3_3. A type outside 1 to 3 leaves the image as it was, and a message
            // whose obj is not an ImageView is ignored.
            switch (msg.what) {
            case 1365:
                if (msg.obj instanceof ImageView) {
                    ImageView imageView = (ImageView) msg.obj;
                    int index = msg.arg1;
                    int type=msg.arg2;
                    if (type==1) {
                        imageView.setImageResource(waves1[index]);
                    }else if (type==2) {
                        imageView.setImageResource(waves2[index]);
                    }else if (type==3) {
                        imageView.setImageResource(waves3[index]);
                    }
                }
                break;
            case 1638:
                if (msg.obj instanceof ImageView) {
                    ImageView imageView = (ImageView) msg.obj;
                    int index = msg.arg1;
                    int type=msg.arg2;
                    if (type==1) {
                        imageView.setImageResource(waves1[index]);
                    }else if (type==2) {
                        imageView.setImageResource(waves2[index]);
                    }else if (type==3) {
                        imageView.setImageResource(waves3[index]);
                    }
                }
                break;
            default:
                break;
            }
        }
    };
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The row is inflated without a parent and its children are cached in a ViewHolder tag for
        // reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.myreply_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only the first row shows the top spacer; other rows hide it again, because a recycled
        // view may have been row 0.
        if (position == 0) {
            holder.llTopSpace.setVisibility(View.VISIBLE);
        } else {
            holder.llTopSpace.setVisibility(View.GONE);
        }
        final Reply reply = mList.get(position);
        final Reply linkedReply = reply.getLinkedcomment();
        // With no URL the replier's head falls back to default500_200, which is a different
        // drawable from the loader's default130_130 placeholder.
        if (!TextUtils.isEmpty(reply.getHeadpicpath())) {
            imageLoader.displayImage(reply.getHeadpicpath(),
                    holder.ivHead, options2);
        } else {
            holder.ivHead.setImageResource(R.drawable.default500_200);
        }
        if (!TextUtils.isEmpty(reply.getCommenter())) {
            holder.tvName.setText(reply.getCommenter());
        } else {
            holder.tvName.setText("");
        }
        // The duration is shown followed by two apostrophes, so 12 becomes 12''. The wave view is
        // copied to a final local so the click listener keeps this row's view.
        if (!TextUtils.isEmpty(reply.getVoice())) {//有语音
            holder.relYuyin.setVisibility(View.VISIBLE);
            holder.tvYuyinLength.setText(reply.getDuration()+"''");
            final ImageView ivWave = holder.ivWave;
            holder.relYuyin.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    // Each tap queues a new task for this reply's voice. The last argument is 2
                    // here and 3 for the quoted reply's voice.
                    MediaplayerTask task=new MediaplayerTask(ivWave, reply.getVoice(), 1, 2);
                    manager.addPlayTask(task);
                }
            });
        } else {
            holder.relYuyin.setVisibility(View.GONE);
        }
        // A local file path takes precedence over the remote URL and is decoded each time the row
        // is bound. If decoding fails, decodeFile returns null and the picture view is left empty.
        if (!TextUtils.isEmpty(reply.getLocalImage())) {//本地图片
            Bitmap bm = BitmapFactory.decodeFile(reply.getLocalImage());
            holder.ivPic.setImageBitmap(bm);
            holder.ivPic.setVisibility(View.VISIBLE);
        }else if (!TextUtils.isEmpty(reply.getImage())) {
            imageLoader.displayImage(reply.getImage(), holder.ivPic,
                    options2);
            holder.ivPic.setVisibility(View.VISIBLE);
        } else {
            holder.ivPic.setVisibility(View.GONE);
        }
        // The listener is set even when the picture is hidden; a hidden view gets no taps.
        holder.ivPic.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Lists every reply with a non-empty remote image in list order and finds the
                // tapped reply by reference. index becomes the number of image replies before it:
                // with images on rows 0, 2 and 3, tapping row 3 gives index 2. A reply shown only
                // from a local image has no entry, so index stays 0.
                imagelist=new ArrayList<String>();
                int index=0;
                int image_size=0;
                for(int i=0;i<MyReplyAdapter.this.mList.size();i++){
                    if (!TextUtils.isEmpty(MyReplyAdapter.this.mList.get(i).getImage())) {
                        if (reply==MyReplyAdapter.this.mList.get(i)) {
                            index=index+image_size;
                        }
                        imagelist.add(MyReplyAdapter.this.mList.get(i).getImage());
                        image_size++;
                    }
                }
                // The URL array and the start index travel under the keys imagelist and index.
                Bundle bundle = new Bundle();
                bundle.putStringArray("imagelist", imagelist.toArray(new String[0]));
                bundle.putInt("index", index);
                UiCommon.INSTANCE.showActivity(5, bundle);
            }
        });
        // Teacher details appear only when isteacher is "1"; for any other value both the hat and
        // the teacher block are hidden.
        if (!TextUtils.isEmpty(reply.getIsteacher())
                && "1".equalsIgnoreCase(reply.getIsteacher())) {// 老师
            holder.ivHat.setVisibility(View.VISIBLE);
            holder.llTeacher.setVisibility(View.VISIBLE);
            // With no student count, the string resource is formatted with "0".
            if (!TextUtils.isEmpty(reply.getStudentscount())) {
                holder.tvStudents.setText(
                        mContext.getString(R.string.calviren18, reply.getStudentscount()));
            }else {
                holder.tvStudents.setText(
                        mContext.getString(R.string.calviren18, "0"));
            }
            if (!TextUtils.isEmpty(reply.getLevel())) {
                // A level of 3 is shown as Lv3; an empty level clears the view.
                holder.tvLV.setText("Lv" + reply.getLevel());
            }else {
                holder.tvLV.setText("");
            }
            if (!TextUtils.isEmpty(reply.getEvaluateavgscore())) {
                // The average is cut down to a multiple of 0.5 before it is rated: 3.7 leaves a
                // remainder near 0.2 and gives about 3.5, while 4.0 stays 4.0.
                float score=Float.parseFloat(reply.getEvaluateavgscore());
                float dicimal=score%0.5f;
                score=score-dicimal;
                holder.rbScore.setRating(score);
            }else {
                holder.rbScore.setRating(0);
            }
        } else {
            holder.llTeacher.setVisibility(View.GONE);
            holder.ivHat.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(reply.getCommenttime())) {
            holder.tvTime.setText(UiCommon.INSTANCE.getDateString(reply.getCommenttime()));
        }else {
            holder.tvTime.setText("");
        }
        // Content is unescaped from Java escape sequences before display; empty content hides the
        // view.
        if (!TextUtils.isEmpty(reply.getContent())) {
            holder.tvContent.setVisibility(View.VISIBLE);
            holder.tvContent.setText(StringEscapeUtils.unescapeJava(reply.getContent()));
        }else {
            holder.tvContent.setVisibility(View.GONE);
        }
        // The quote block needs a linked reply with a comment id. If the quote has content, the
        // commenter is appended after two spaces and four dashes and the separate name view is
        // hidden. If it has no content, only the name view is shown.
        if (linkedReply != null && !TextUtils.isEmpty(linkedReply.getCommentid())) {//引用回复
            holder.llQuote.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(linkedReply.getContent())){
                holder.tvQuoteContent.setVisibility(View.VISIBLE);
                holder.tvQuoteContent.setText(
                        StringEscapeUtils.unescapeJava(linkedReply.getContent())+
                        "  ----"+linkedReply.getCommenter());
                holder.tvQuoteName.setVisibility(View.GONE);
            }else {
                holder.tvQuoteName.setVisibility(View.VISIBLE);
                holder.tvQuoteContent.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(linkedReply.getVoice())) {//有语音
                holder.relQuoteYuyin.setVisibility(View.VISIBLE);
                // The quoted voice works like the reply's own: the duration is shown with two
                // apostrophes, and a tap queues a task on the same shared manager.
                holder.tvQuoteYuyinLength.setText(linkedReply.getDuration()+"''");
                final ImageView ivQuoteWave = holder.ivQuoteWave;
                holder.relQuoteYuyin.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View arg0) {
                        MediaplayerTask task=new MediaplayerTask(ivQuoteWave, linkedReply.getVoice(), 1, 3);
                        manager.addPlayTask(task);
                    }
                });
            }else {
                holder.relQuoteYuyin.setVisibility(View.GONE);
            }
            // tvPic only signals that the quoted reply has an image; the image itself is not
            // loaded here.
            if (!TextUtils.isEmpty(linkedReply.getImage())) {//有图片
                holder.tvPic.setVisibility(View.VISIBLE);
            }else {
                holder.tvPic.setVisibility(View.GONE);
            }
            // The name view is emptied when the commenter is empty.
            if (!TextUtils.isEmpty(linkedReply.getCommenter())) {
                holder.tvQuoteName.setText("  ----"+linkedReply.getCommenter());
            } else {
                holder.tvQuoteName.setText("");
            }
        }else{
            holder.llQuote.setVisibility(View.GONE);
        }
        // The author's head falls back to default130_130 when there is no URL, which matches the
        // loader's placeholder.
        if (!TextUtils.isEmpty(reply.getAuthorheadpic())) {
            imageLoader.displayImage(reply.getAuthorheadpic(), holder.ivAuthorHead, options2);
        }else {
            holder.ivAuthorHead.setImageResource(R.drawable.default130_130);
        }
        if (!TextUtils.isEmpty(reply.getAuthor())) {
            holder.tvAuthorName.setText(reply.getAuthor());
        }else {
            holder.tvAuthorName.setText("");
        }
        // The topic title is unescaped like the content, and an empty title clears the view.
        if (!TextUtils.isEmpty(reply.getTitle())) {
            holder.tvTopicTitle.setText(StringEscapeUtils.unescapeJava(reply.getTitle()));
        }else {
            holder.tvTopicTitle.setText("");
        }
        // Opens another screen for a result, with this reply's topic and user ids and request code
        // 0.
        holder.llAuthor.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                Bundle bundle =new Bundle();
                bundle.putString("topicid", reply.getTopicid());
                bundle.putString("userid", reply.getUserid());
                UiCommon.INSTANCE.showActivityForResult(18, bundle, 0);
            }
        });
        return convertView;
    }
    
    
    /**
     * The three PlayerListener callbacks have empty bodies, so the adapter itself does nothing on
     * play, stop or completion.
     */
    @Override
    public void play(MediaplayerTask mediaplayerTask) {
        
    }
    
    @Override
    public void stop(MediaplayerTask mediaplayerTask) {
        
    }
    
    @Override
    public void completion(MediaplayerTask mediaplayerTask) {
        
    }
    
    /**
     * Looks up every child of myreply_item once. The casts assume the view passed in was inflated
     * from that layout.
     */
    class ViewHolder {
        ImageView ivHead;
        TextView tvName;
        LinearLayout llTeacher;
        TextView tvLV;
        ImageView ivHat;
        RatingBar rbScore;
        TextView tvStudents;
        TextView tvTime;
        TextView tvContent;
        RelativeLayout relYuyin;
        ImageView ivWave;
        TextView tvYuyinLength;
        ImageView ivPic;
        LinearLayout llTopSpace;
        LinearLayout llQuote;
        QuoteTextview tvQuoteContent;
        RelativeLayout relQuoteYuyin;
        ImageView ivQuoteWave;
        TextView tvQuoteYuyinLength;
        TextView tvPic;
        TextView tvQuoteName;
        CircleImageView ivAuthorHead;
        TextView tvAuthorName;
        TextView tvTopicTitle;
        LinearLayout llAuthor;
        public ViewHolder(View view){
            tvStudents=(TextView) view.findViewById(R.id.tvStudents);
            ivHat=(ImageView) view.findViewById(R.id.ivHat);
            llTeacher=(LinearLayout) view.findViewById(R.id.llTeacher);
            tvLV=(TextView) view.findViewById(R.id.tvLV);
            rbScore=(RatingBar) view.findViewById(R.id.rbScore);
            tvName=(TextView)view.findViewById(R.id.tvName);
            ivHead=(ImageView) view.findViewById(R.id.ivHead);
            tvTime=(TextView) view.findViewById(R.id.tvTime);
            tvContent=(TextView) view.findViewById(R.id.tvContent);
            relYuyin=(RelativeLayout) view.findViewById(R.id.relYuyin);
            ivWave=(ImageView) view.findViewById(R.id.ivWave);
            tvYuyinLength=(TextView) view.findViewById(R.id.tvYuyinLength);
            ivPic=(ImageView) view.findViewById(R.id.ivPic);
            llTopSpace=(LinearLayout)view.findViewById(R.id.llTopSpace);
            llQuote=(LinearLayout)view.findViewById(R.id.llQuote);
            tvQuoteContent=(QuoteTextview)view.findViewById(R.id.tvQuoteContent);
            relQuoteYuyin=(RelativeLayout)view.findViewById(R.id.relQuoteYuyin);
            ivQuoteWave=(ImageView)view.findViewById(R.id.ivQuoteWave);
            tvQuoteYuyinLength=(TextView)view.findViewById(R.id.tvQuoteYuyinLength);
            tvPic=(TextView)view.findViewById(R.id.tvPic);
            tvQuoteName=(TextView)view.findViewById(R.id.tvQuoteName);
            ivAuthorHead=(CircleImageView)view.findViewById(R.id.ivAuthorHead);
            tvAuthorName=(TextView)view.findViewById(R.id.tvAuthorName);
            tvTopicTitle=(TextView)view.findViewById(R.id.tvTopicTitle);
            llAuthor=(LinearLayout)view.findViewById(R.id.llAuthor);
            
        }
        
    }
}
