/*
 * Shows a visitor's square page: an auto-paging advert banner with dot indicators, above a
 * pull-to-refresh column of topic cards. onCreateView inflates the layout once, builds the image
 * options and the name width limit, then starts two background tasks. Each task fills its list
 * field off the UI thread and then builds views from it on the UI thread. Pulling down reruns only
 * the topic task, which clears and rebuilds the whole topic column. Cards are plain inflated views
 * added to a LinearLayout rather than an adapter, so every refresh inflates one view per topic.
 */
package com.calviren.dc.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.activity.TouristHomeActivity;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AdvertInfo;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.Image;
import com.calviren.dc.beans.Topic;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.CircleImageView;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.MyViewPager;
import com.calviren.dc.widget.pullrefresh.PullToRefreshBase;
import com.calviren.dc.widget.pullrefresh.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class TouristSquareFragment extends Fragment {
	
	private View rootView;
	private TouristHomeActivity activity;
	
	private PullToRefreshScrollView mPullRefreshScrollView;
	
	private RelativeLayout relAdvert;
	private MyViewPager viewPager;
	private LinearLayout llCircleList;
	/**
	 * GetAdvertInfoTask replaces this list on a background thread; its size decides whether dot
	 * indicators are drawn and is the modulus for the current page.
	 */
	private List<AdvertInfo> advertInfos = new ArrayList<AdvertInfo>();
	/**
	 * Position of the highlighted dot, always taken modulo the advert count; it starts at 0, so
	 * the first dot is red when the row is built.
	 */
	private int index = 0;
	
	private ImageLoader imageLoader;
	// 头像
	private DisplayImageOptions options;
	// 大图
	private DisplayImageOptions options2;
	/** 是否第一次访问 */
	private boolean isFirst = true;
	
	private LinearLayout llTopicList;	//圈子内容容器
	private List<Topic> topicList = new ArrayList<Topic>();
	/**
	 * Pixel cap on the poster name width, set by calculateMaxWithh before any topic card is built.
	 */
	private int maxWidth = 0;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails with ClassCastException if the fragment is attached to any other
		// activity; both tasks and the card builder use this field as their Context.
		this.activity = (TouristHomeActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated and loaded only once per fragment instance; later calls reuse it,
		// so data is not fetched again when the view is requested again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_tourist_square,
					container, false);
			initData();
			setupView(rootView);
			// Must run before the topic task delivers its result, since getTopicView reads
			// maxWidth for every card.
			calculateMaxWithh();
			new getTopicsByVisitor(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			new GetAdvertInfoTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// A cached view may still sit in the container it was added to last time, and Android
		// allows only one parent, so it is detached before being returned again.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}
	
	private void initData() {
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon_head_default)
				.showImageForEmptyUri(R.drawable.icon_head_default)
				.showImageOnFail(R.drawable.icon_head_default).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		options2 = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default640_180)
				.showImageForEmptyUri(R.drawable.default640_180)
				.showImageOnFail(R.drawable.default640_180).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	private void setupView(View view) {
		mPullRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView.getLoadingLayoutProxy().setPullLabel(getString(R.string.xlistview_header_hint_normal));
		mPullRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.xlistview_header_hint_loading));
		mPullRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.xlistview_header_hint_ready));
        mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A refresh reloads topics only; the banner stays as first loaded.
				new getTopicsByVisitor(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		relAdvert = (RelativeLayout) view.findViewById(R.id.relAdvert);
		viewPager = (MyViewPager) view.findViewById(R.id.viewPager);
		llCircleList = (LinearLayout)view.findViewById(R.id.llCircleList);
		llTopicList = (LinearLayout) view.findViewById(R.id.llTopicList);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				
				// The modulo maps any pager position into the advert list, e.g. position 7 with 3
				// adverts gives index 1, turning the second dot red.
				index = position % advertInfos.size();
				if (advertInfos.size() > 1) {
					for (int i = 0; i < advertInfos.size(); i++) {
						// Dots are found by the "key"+i tags set in initImageList, so both places
						// must keep the same tag format.
						ImageView ivCircle = (ImageView) llCircleList
								.findViewWithTag("key" + i);
						if (index == i) {
							ivCircle.setImageResource(R.drawable.point_r);
						} else {
							ivCircle.setImageResource(R.drawable.point_w);
						}
					}

				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}
	
	private void initImageList() {

		// With a single advert no dots are drawn and the row is hidden; onPageSelected makes the
		// same size check, so it never looks up dots that were not created.
		if (advertInfos.size() > 1) {
			for (int i = 0; i < advertInfos.size(); i++) {
				ImageView ivCircle = new ImageView(activity);
				ivCircle.setTag("key" + i);

				// Each dot is 8dp square with an 8dp gap to its right.
				int px = UiCommon.INSTANCE.convertDip2Pixel(8);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
				lp.setMargins(0, 0, px, 0);
				ivCircle.setLayoutParams(lp);

				if (index == i) {
					ivCircle.setImageResource(R.drawable.point_r);

				} else {
					ivCircle.setImageResource(R.drawable.point_w);
				}

				llCircleList.addView(ivCircle);
			}
		} else {
			llCircleList.setVisibility(View.GONE);
		}
		viewPager.setAdapter(advertInfos);
	}
	
	private void calculateMaxWithh(){
	    DisplayMetrics dm = new DisplayMetrics();  
	    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int windowWidth = dm.widthPixels; 
		// Screen width minus 242dp of fixed card content; e.g. if 242dp is 726px on a 1080px-wide
		// screen, names are capped at 354px.
		maxWidth = windowWidth - UiCommon.INSTANCE.convertDip2Pixel(242);
	}
	
	/**
	 * Inflates one card per call with a null parent; every field falls back to an empty, zero or
	 * hidden state when its value is missing.
	 */
	private View getTopicView(Topic topic){
		View convertView = LayoutInflater.from(activity).inflate(R.layout.topic_item, null);
		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.llTopSpace);
		ImageView ivRe = (ImageView) convertView.findViewById(R.id.ivRe);
		CircleImageView ivHead = (CircleImageView) convertView.findViewById(R.id.ivHead);
		ImageView ivHat = (ImageView) convertView.findViewById(R.id.ivHat);
		TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
		TextView tvStudents = (TextView) convertView.findViewById(R.id.tvStudents);
		TextView tvLV = (TextView) convertView.findViewById(R.id.tvLV);
		RatingBar rbScore = (RatingBar) convertView.findViewById(R.id.rbScore);
		TextView tvContent = (TextView) convertView.findViewById(R.id.tvContent);
		ImageView ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
		TextView tvCommentNum = (TextView) convertView.findViewById(R.id.tvCommentNum);
		TextView tvTime = (TextView) convertView.findViewById(R.id.tvTime);
		ImageView ivTag = (ImageView) convertView.findViewById(R.id.ivTag);
		LinearLayout llTeacher = (LinearLayout) convertView.findViewById(R.id.llTeacher);
		//来自
		TextView tvFrom = (TextView) convertView.findViewById(R.id.tvFrom);
		TextView tvFromName = (TextView) convertView.findViewById(R.id.tvFromName);
		ImageView ivYuyin = (ImageView) convertView.findViewById(R.id.ivYuyin);
		
		tvName.setMaxWidth(maxWidth);
		
		if (!TextUtils.isEmpty(topic.getHeadpicpath())) {
			imageLoader.displayImage(topic.getHeadpicpath(), ivHead, options);
		} else {
			ivHead.setImageResource(R.drawable.icon_head_default);
		}
		
		if (!TextUtils.isEmpty(topic.getUsername())) {
			tvName.setText(topic.getUsername());
		} else {
			tvName.setText("");
		}
		
		if (!TextUtils.isEmpty(topic.getVoiceurl())) {
			ivYuyin.setVisibility(View.VISIBLE);
		} else {
			ivYuyin.setVisibility(View.GONE);
		}
		
		// 如果是老师
		if (!TextUtils.isEmpty(topic.getIsteacher()) && "1".equalsIgnoreCase(topic.getIsteacher())) { // 是老师
			ivHat.setVisibility(View.VISIBLE);
			llTeacher.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(topic.getStudentscount())) {
				tvStudents.setText(activity.getString(R.string.calviren18,topic.getStudentscount()));
			} else {
				tvStudents.setText(activity.getString(R.string.calviren18,"0"));
			}

			if (!TextUtils.isEmpty(topic.getLevel())) {
				tvLV.setText("Lv" + topic.getLevel());
			} else {
				tvLV.setText("");
			}

			if (!TextUtils.isEmpty(topic.getEvaluateavgscore())) {
				// The score is rounded down to a half-star step: 3.7 % 0.5 leaves 0.2, so 3.5
				// stars are shown.
				float score = Float.parseFloat(topic.getEvaluateavgscore());
				float mod = score % 0.5f;
				score = score - mod;
				rbScore.setRating(score);
			} else {
				rbScore.setRating(0);
			}
		} else {	//非老师
			llTeacher.setVisibility(View.GONE);
			ivHat.setVisibility(View.GONE);
		}
		
		//是否置顶
		if (!TextUtils.isEmpty(topic.getIstop()) && "1".equalsIgnoreCase(topic.getIstop())) {
			ivRe.setVisibility(View.VISIBLE);
		} else {
			ivRe.setVisibility(View.GONE);
		}
		
		//内容
		if (!TextUtils.isEmpty(topic.getTagurl()) && !TextUtils.isEmpty(topic.getTitle())&& ivRe.getVisibility()==View.GONE) {
		     new GetImageTask(activity, tvContent, ivTag, topic.getTagurl(), StringEscapeUtils.unescapeJava(topic.getTitle())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	      }else if(!TextUtils.isEmpty(topic.getTitle())) {
	    	  tvContent.setText(StringEscapeUtils.unescapeJava(topic.getTitle()));
	    	  ivTag.setVisibility(View.GONE);
      } else{
	    	  tvContent.setText("");
	    	  ivTag.setVisibility(View.GONE);
	      } 
		
		//内容图片
		if (topic.getImagelist() != null && topic.getImagelist().size()>=1) {
			ivPic.setVisibility(View.VISIBLE);
			// Only the first image of the list is shown; gotImageList converts the entries to
			// Image objects.
			Image image = topic.gotImageList(Image.class).get(0);
			imageLoader.displayImage(image.getImageurl(), ivPic, options2);
		} else {
			ivPic.setVisibility(View.GONE);
			ivPic.setImageResource(R.drawable.default640_180);
		}
		
		if (!TextUtils.isEmpty(topic.getCommentcount())) {
			tvCommentNum.setText(activity.getString(R.string.calviren19,topic.getCommentcount()));
		} else {
			tvCommentNum.setText(activity.getString(R.string.calviren19, "0"));
		}

		if (!TextUtils.isEmpty(topic.getLatesttime())) {
			tvTime.setText(UiCommon.INSTANCE.getDateString(topic.getLatesttime()));
		} else {
			tvTime.setText("");
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					Bundle bundle=new Bundle();	
					bundle.putString("topicid",topic.getTopicid());	
					bundle.putString("userid",topic.getUserid());	
					bundle.putInt("type", 0);							//判断是否从游客页面进入
					// Opens screen 18 for a result, passing the topic id and author id.
					UiCommon.INSTANCE.showActivityForResult(18,bundle,0);
			}
		});
		
		return convertView;
	}
	
	/**
	 * Fetches the banner adverts; the list field is written on the worker thread and read on the
	 * UI thread only after the fetch finishes.
	 */
	class GetAdvertInfoTask extends LoadingDialog<Void, AllResponse> {

		public GetAdvertInfoTask(Context activity) {
			super(activity, false, true);
		}

		@Override
		public AllResponse doInBackground(Void... params) {
			AllResponse allResponse = GetApi.getAdvertInfo();
			if (allResponse.getCode() == 1) {
				AdvertInfo advertInfo = allResponse.getEData(AdvertInfo.class);
				if (advertInfo != null) {
					// Replaces the list reference rather than adding to it, so the initial empty
					// list is dropped.
					advertInfos = advertInfo.getEList(AdvertInfo.class);
				}
			}
			return allResponse;
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			// When the code is not 1, the banner keeps its layout visibility; a successful but
			// empty list hides it.
			if (result.getCode() == 1) {
				if (advertInfos != null && advertInfos.size() > 0) {
					relAdvert.setVisibility(View.VISIBLE);
					initImageList();
				} else {
					relAdvert.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * 获取标签图片
	 *
	 */
	class GetImageTask extends LoadingDialog<Void, Bitmap>{
		private TextView tvContent;
		private ImageView ivTag;
		private String url,content;
		
		public GetImageTask(Context activity,TextView tvContent,ImageView ivTag,String url,String content) {
			super(activity, false, true);
			this.tvContent = tvContent;
			this.ivTag = ivTag;
			this.content = content;
			this.url = url;
		}

		@Override
		public Bitmap doInBackground(Void... params) {
			// Loads the tag icon through UiCommon.getPic with the default image path and 12dp
			// converted to pixels.
			return UiCommon.INSTANCE.getPic(url, UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH, UiCommon.INSTANCE.convertDip2Pixel(12));
		}

		@Override
		public void doStuffWithResult(Bitmap result) {
			  ImageSpan imageSpan=new ImageSpan(activity,result,ImageSpan.ALIGN_BASELINE);  
	  	      // The leading space is a placeholder character that the ImageSpan over index 0 to 1
	  	      // draws over, so the icon sits before the title, aligned to the baseline.
	  	      SpannableString spannableString = new  SpannableString(" "+content);  
	  	      spannableString.setSpan(imageSpan, 0, 1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			  tvContent.setText(spannableString);
		}
		
	}
	
	
	/**
	 * 获取游客话题
	 *
	 */
	class getTopicsByVisitor extends
			LoadingDialog<Void, AllResponse> {

		public getTopicsByVisitor(Context activity) {
			super(activity, false, true);
		}

		@Override
		public AllResponse doInBackground(Void... params) {
			AllResponse allResponse = GetApi.getTopicsByVisitor();
			if (allResponse.getCode() == 1) {
				Topic tempTopic = allResponse.getEData(Topic.class);
				if (tempTopic != null) {
					// Replaces the list reference; when the code is not 1 or the data is null, the
					// previous list is kept.
					topicList = tempTopic.getEList(Topic.class);
				}
			}
			return allResponse;
		}
		
		@Override
		public void onPostExecute(AllResponse result) {
			super.onPostExecute(result);
			// The first load is not started by a pull, so only later runs end the refresh
			// animation; isFirst is shared by every run and flips once.
			if (!isFirst) {
				mPullRefreshScrollView.onRefreshComplete();
			} else {
				isFirst = false;
			}
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			// A failed request leaves the previous cards in place; a success removes them all and
			// builds one card per topic, in list order.
			if (result.getCode() == 1 && topicList != null) {
				llTopicList.removeAllViews();
				for(Topic topic : topicList) {
					llTopicList.addView(getTopicView(topic));
				}
			}
		}

	}
}
