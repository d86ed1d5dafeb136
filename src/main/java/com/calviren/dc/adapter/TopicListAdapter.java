/*
 * Fills the rows of a topic list with Topic data and opens a topic's detail screen when its row is
 * clicked. getView inflates topic_item once per new row, caches its views in a ViewHolder, and
 * rebinds each field from mList on every call, resetting visibility so reused rows show no stale
 * data. For topics that are not pinned and have both a tag URL and a title, a GetImageTask loads
 * the tag bitmap in the background and draws it into the title as an ImageSpan. maxWidth is
 * computed once in the constructor from the screen width, and the list type is only passed on to
 * the detail screen.
 */
package com.calviren.dc.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.beans.Image;
import com.calviren.dc.beans.Topic;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.CircleImageView;
import com.calviren.dc.widget.LoadingDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * 话题列表数据
 * TopicListAdapter
 */
public class TopicListAdapter extends ListAdapter<Topic> {

	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions options, options2;
	private int maxWidth = 0;				//昵称的最大宽度
	/**
	 * Not used for binding; it is only put in the Bundle sent when a row is clicked.
	 */
	private int type;						//列表类型，传给话题详情
	
	public TopicListAdapter(Activity c, int type) {
		super(c);
		inflater = LayoutInflater.from(c);
		this.type = type;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon_head_default)
				.showImageForEmptyUri(R.drawable.icon_head_default)
				.showImageOnFail(R.drawable.icon_head_default)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
				
		options2 = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default640_180)
				.showImageForEmptyUri(R.drawable.default640_180)
				.showImageOnFail(R.drawable.default640_180).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// Must run before the first getView, since new rows copy maxWidth into the nickname view
		// when they are created.
		calculateMaxWithh();
	}

	final class ViewHolder {		//话题显示的item
		LinearLayout llTopSpace;	//最上面的空格
		ImageView ivRe;
		CircleImageView ivHead;		//头像
		ImageView ivHat;			//老师标志
		TextView tvName;			//昵称
		TextView tvStudents;		//多少学生
		TextView tvLV;				//老师等级
		RatingBar rbScore;			//老师等级评分
		TextView tvContent;			//话题内容
		ImageView ivTag;			//话题标签
		ImageView ivPic;			//话题配图
		TextView tvCommentNum;		//评论个数
		TextView tvTime;			//最新评论时间
		LinearLayout llTeacher;		//老师的数据
		ImageView ivYuyin;			//语音标志
		
		TextView tvFrom;			//来自哪个主题-昵称前面的来自
		TextView tvFromName;		//来自哪个主题的主题标题
		/**
		 * Lets a later bind of the same reused row cancel the tag fetch started for its previous
		 * topic.
		 */
		AsyncTask<Void, Void, Bitmap> tagTask;	//标签图片任务
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.topic_item, null);
			holder = new ViewHolder();
			holder.llTopSpace = (LinearLayout) convertView.findViewById(R.id.llTopSpace);
			holder.ivRe = (ImageView) convertView.findViewById(R.id.ivRe);
			holder.ivHead = (CircleImageView) convertView.findViewById(R.id.ivHead);
			holder.ivHat = (ImageView) convertView.findViewById(R.id.ivHat);
			
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvStudents = (TextView) convertView.findViewById(R.id.tvStudents);
			holder.tvLV = (TextView) convertView.findViewById(R.id.tvLV);
			holder.rbScore = (RatingBar) convertView.findViewById(R.id.rbScore);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
			holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
			holder.tvCommentNum = (TextView) convertView.findViewById(R.id.tvCommentNum);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.ivTag = (ImageView) convertView.findViewById(R.id.ivTag);
			
			holder.llTeacher = (LinearLayout) convertView.findViewById(R.id.llTeacher);
			
			holder.tvFrom = (TextView) convertView.findViewById(R.id.tvFrom);
			holder.tvFromName = (TextView) convertView.findViewById(R.id.tvFromName);
			holder.ivYuyin = (ImageView) convertView.findViewById(R.id.ivYuyin);
			
			// Applied once per created row; maxWidth does not change afterwards.
			holder.tvName.setMaxWidth(maxWidth);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Topic topic = mList.get(position);
		
		// Only the first row shows the top spacer; hiding it elsewhere matters because rows are
		// reused.
		if(position == 0) {
			//显示顶部的空格
			holder.llTopSpace.setVisibility(View.VISIBLE);
		}else {
			holder.llTopSpace.setVisibility(View.GONE);
		}
		//头像
		if(!TextUtils.isEmpty(topic.getHeadpicpath())) {
			imageLoader.displayImage(topic.getHeadpicpath(), holder.ivHead, options);
		}else {
			holder.ivHead.setImageResource(R.drawable.icon_head_default);
		}
		//昵称
		if(!TextUtils.isEmpty(topic.getUsername())) {
			holder.tvName.setText(topic.getUsername());
		}else {
			holder.tvName.setText("");
		}
		//语音标志
		if(!TextUtils.isEmpty(topic.getVoiceurl())) {
			holder.ivYuyin.setVisibility(View.VISIBLE);
		}else {
			holder.ivYuyin.setVisibility(View.GONE);
		}
		//是否是老师
		if(!TextUtils.isEmpty(topic.getIsteacher()) && "1".equalsIgnoreCase(topic.getIsteacher())){//是老师
			holder.ivHat.setVisibility(View.VISIBLE);
			holder.llTeacher.setVisibility(View.VISIBLE);
			//老师的多少手生
			if(!TextUtils.isEmpty(topic.getStudentscount())) {
				holder.tvStudents.setText(mContext.getString(R.string.calviren18, topic.getStudentscount()));
			}else {
				holder.tvStudents.setText(mContext.getString(R.string.calviren18, "0"));
			}
			if(!TextUtils.isEmpty(topic.getLevel())) {
				holder.tvLV.setText("Lv" + topic.getLevel());
			}else {
				holder.tvLV.setText("");
			}
			//老师评价分,保留0.5
			if(!TextUtils.isEmpty(topic.getEvaluateavgscore())) {
				// The score must be text that Float.parseFloat accepts, or it throws. Taking off
				// the remainder of division by 0.5 rounds down to a half star: 2.9 leaves 0.4 and
				// gives 2.5.
				float score = Float.parseFloat(topic.getEvaluateavgscore());
				float mod = score%0.5f;
				score = score - mod;
				holder.rbScore.setRating(score);
			}else {
				holder.rbScore.setRating(0);
			}
		}else {
			holder.llTeacher.setVisibility(View.GONE);
			holder.ivHat.setVisibility(View.GONE);
		}
		
		//置顶
		if(!TextUtils.isEmpty(topic.getIstop()) && "1".equalsIgnoreCase(topic.getIstop())){
			holder.ivRe.setVisibility(View.VISIBLE);
		}else {
			holder.ivRe.setVisibility(View.GONE);
		}
		//标签+标题
		// A tag task still running for the topic this row showed before must not write into it.
		if(holder.tagTask != null) {
			holder.tagTask.cancel(false);
		}
		// This relies on the pinned check above having already run for this topic: pinned topics
		// never get a tag and show only the plain title.
		if(!TextUtils.isEmpty(topic.getTagurl()) && !TextUtils.isEmpty(topic.getTitle()) && holder.ivRe.getVisibility() == View.GONE) {
			holder.tvContent.setText(StringEscapeUtils.unescapeJava(topic.getTitle()));
			// ivTag's visibility is not changed on this path; the task draws the tag inside the
			// title text instead.
			holder.tagTask = new GetImageTask(mContext, holder.tvContent, holder.ivTag, topic.getTagurl(), topic.getTitle()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else if(!TextUtils.isEmpty(topic.getTitle())){
			holder.tvContent.setText(StringEscapeUtils.unescapeJava(topic.getTitle()));
			holder.ivTag.setVisibility(View.GONE);
		}else{
			holder.tvContent.setText("");
			holder.ivTag.setVisibility(View.GONE);
		}
		
		//配图
		if(topic.getImagelist() != null && topic.getImagelist().size() >= 1) {//含有图片，显示
			holder.ivPic.setVisibility(View.VISIBLE);
			// Only the first image of the topic is shown; the size check runs on getImagelist and
			// the URL comes from gotImageList.
			Image image = topic.gotImageList(Image.class).get(0);
			imageLoader.displayImage(image.getImageurl(), holder.ivPic, options2);
		}else {
			//不含图片，隐藏
			holder.ivPic.setVisibility(View.GONE);
			holder.ivPic.setImageResource(R.drawable.default640_180);
		}
		//评论个数
		if(!TextUtils.isEmpty(topic.getCommentcount())) {
			holder.tvCommentNum.setText(mContext.getString(R.string.calviren19, topic.getCommentcount()));
		}else {
			holder.tvCommentNum.setText(mContext.getString(R.string.calviren19, "0"));
		}
		//最新评论时间
		if(!TextUtils.isEmpty(topic.getLatesttime())) {
			holder.tvTime.setText(UiCommon.INSTANCE.getDateString(topic.getLatesttime()));
		}else {
			holder.tvTime.setText("");
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putString("topicid", topic.getTopicid());
				bundle.putString("userid", topic.getUserid());
				bundle.putInt("type", type);
				// The topic id, the poster's user id and this adapter's type are passed in the
				// Bundle under the keys topicid, userid and type.
				UiCommon.INSTANCE.showActivityForResult(18, bundle, 0);
			}
		});
		
		
		return convertView;
	}
	
	private void calculateMaxWithh() {
		DisplayMetrics dm = new DisplayMetrics();   
		mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);   
		int windowWidth = dm.widthPixels;   
		//屏幕宽度减去昵称以外控件占用的宽度
		maxWidth = windowWidth - UiCommon.INSTANCE.convertDip2Pixel(242);
	}
	
	class GetImageTask extends LoadingDialog<Void, Bitmap> {

		private TextView tvContent;
		private ImageView ivTag;
		private String url, content;
		
		public GetImageTask(Context activity, TextView tvContent,ImageView ivTag, String url, String content) {
			super(activity, false, true);
			this.tvContent = tvContent;
			this.ivTag = ivTag;
			this.content = content;
			this.url = url;
		}

		@Override
		public Bitmap doInBackground(Void... arg0) {
			// Asks UiCommon.getPic for the tag with DEFAULT_DATA_IMAGEPATH and 12 dp in pixels,
			// off the main thread.
			return UiCommon.INSTANCE.getPic(url, 
					UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH, UiCommon.INSTANCE.convertDip2Pixel(12));
		}

		@Override
		public void doStuffWithResult(Bitmap result) {
			//标签图片放在标题首字符的位置
			ImageSpan imageSpan = new ImageSpan(mContext, result, ImageSpan.ALIGN_BASELINE);
			// The leading space is a placeholder: the span over index 0 to 1 replaces it with the
			// bitmap, so a title "abc" becomes " abc" with the tag drawn where the space was,
			// aligned to the text baseline.
			SpannableString spannableString = new SpannableString(" " + StringEscapeUtils.unescapeJava(content));
			spannableString.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvContent.setText(spannableString);
		}
		
	}

}
