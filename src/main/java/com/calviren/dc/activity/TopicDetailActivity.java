/*
 * Shows one topic with its paged comment thread and lets a signed-in user reply with text, a
 * held-to-record voice clip or a picture, and edit, delete or favorite the topic. onCreate starts
 * two background loads: GetTopicDetailTask fills topic and calls showDetail, while
 * GetTopicCommentsTask fetches a page of comments into topicComments and inflates one row per
 * comment through addView into llCommentList. The comment tasks share PAGE_INDEX and the pull-up
 * flag of refresh_view, so pull-down restarts at page 0 and pull-up asks for the page after
 * PAGE_INDEX. Recording and playback are coordinated through iHandler messages, the state and
 * typeMode fields, and the MediaplayerManager fetched in onResume. publishCommentTask posts a
 * reply linked to selectedComment, then appends a locally built row without reloading the list.
 */
package com.calviren.dc.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.calviren.dc.R;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.EResult;
import com.calviren.dc.beans.Image;
import com.calviren.dc.beans.TeacherInfo;
import com.calviren.dc.beans.Topic;
import com.calviren.dc.beans.TopicComment;
import com.calviren.dc.listener.DialogListener;
import com.calviren.dc.upyun.CompleteListener;
import com.calviren.dc.utils.MD5Util;
import com.calviren.dc.utils.PhotoUtil;
import com.calviren.dc.utils.QuoteTextview;
import com.calviren.dc.utils.RecordUtil;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.utils.demo.MediaplayerManager;
import com.calviren.dc.utils.demo.MediaplayerManager.PlayerListener;
import com.calviren.dc.utils.yuyin.MediaplayerTask;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.RoundProgressBar;
import com.calviren.dc.widget.pullableview.PullToRefreshLayout;
import com.calviren.dc.widget.pullableview.PullToRefreshLayout.OnRefreshListener;
import com.calviren.dc.widget.pullableview.PullableScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * @desc    帖子详情
 */
public class TopicDetailActivity extends ExActivity implements OnClickListener,PlayerListener{
	/**
	 * Number of comments per page; it sets the start and end offsets sent to the server and the
	 * page-full test that keeps pull-up loading enabled.
	 */
	private final static int PAGE_SIZE=20;
	/**
	 * The last loaded page of this screen's comments. Each comments task reads it and writes it
	 * back.
	 */
	private int PAGE_INDEX=0;
	
	/**
	 * Edit and delete buttons, shown only when the viewer's uid matches the poster's: first
	 * checked against the userid extra in setupView, then against the loaded topic in showDetail.
	 */
	private ImageView btnRight,btnRight2;//编辑、删除帖子
	private PullToRefreshLayout refresh_view;
	private PullableScrollView pull_refresh_scrollview;
	private TextView tvTitle;//标题
	private RelativeLayout relYuyin;
	private ImageView ivWave;
	private TextView tvYuyinLength;//语音时长
	private ImageView ivPic;//图片
	private TextView tvContent;
	private ImageView ivHead;
	private ImageView ivHat;
	private TextView tvName;
	private LinearLayout llTeacher;
	private TextView tvLV;
	private RatingBar rbScore;
	private TextView tvStudents;
	private TextView tvCommentNum;
	private TextView tvTime;
	private LinearLayout llCommentList;
	
	private ImageView ivCollection;//收藏
	
	/**
	 * Set by GetTopicDetailTask and replaced by the edit screen's result in onActivityResult;
	 * showDetail renders it and the edit, voice and favorite clicks read it.
	 */
	private Topic topic;//帖子
	/**
	 * Comments in display order, one per row of llCommentList; a refresh swaps in the new list,
	 * while load-more and posting append to it, and picture clicks scan it to build the gallery
	 * list.
	 */
	private List<TopicComment> topicComments=new ArrayList<TopicComment>();
	
	private String topicid;
	/**
	 * Rebuilt on each picture click: the topic's first image, then each non-empty comment image in
	 * list order.
	 */
	private List<String> imagelist;//遍历图片
	private SimpleDateFormat format;
	private RoundProgressBar roundProgressBar;
	private LinearLayout llRecord;//录语音
	private InputMethodManager inputmanger;
	private TextView tv_playtime;
	private LinearLayout lin_playing;
	private ImageView img_voice_state;
	private LinearLayout llBtnBottom;//底部信息
	private ImageView ivLeft,ivArrow;
	private ImageView ivRight;
	private EditText edtComment;
	private LinearLayout llArrow;
	
	private boolean canLoadMore=false;
	/**
	 * True until the first comments task finishes; that run came from onCreate rather than a pull
	 * gesture, so it skips refreshFinish and loadmoreFinish.
	 */
	private boolean isFirst=true;
	/**
	 * Progress of the local recording's playback as read from the manager; the handler divides it
	 * by 1000 to get whole seconds, and max holds the manager's total length.
	 */
	private  int progress;//当前进度
	private int max;
	/**
	 * Screen width in pixels minus 242 dp, recomputed on every onResume.
	 */
	private int maxWidth;
	private DisplayImageOptions options;
	private DisplayImageOptions options2;
	
	/**
	 * Name of the current recording inside DEFAULT_DATA_FILE, an MD5 of the press time; emptied
	 * when recording fails, on cancel and after a voice comment is sent. Playback and sending
	 * build the full path from it.
	 */
	private String voice_fileName="";
	/**
	 * Starts at 0; end_voide and voicecompletion set it to 1, and each lin_playing click swaps 1
	 * and 2 to choose the stop or play icon.
	 */
	private int state=0;//0-录音前1-录音完成2-点播放
	/**
	 * ivLeft toggles between texting, which shows the edit box, and unrecorded, which shows the
	 * record panel; ivArrow only acts in unrecorded.
	 */
	private TypeMode typeMode=TypeMode.texting;//输入模式 
	public static enum TypeMode{
		texting,//文字输入
		unrecorded,//未录音
		recorded//已经录音
	}//输入状态
	/**
	 * Fetched again in every onResume with iHandler and this as the listener, since onPause
	 * destroys the shared instance.
	 */
	private MediaplayerManager manager;//播放管理
	/**
	 * Path or URL of the clip queued last; play() compares it with the local recording's path to
	 * decide whether to reset the progress ring.
	 */
	private String currentUrl="";//文件路径
	/**
	 * Reports through iHandler: message 1 makes the handler stop recording, message 2 carries
	 * elapsed seconds in arg1. getTime later gives the clip length for the time display and for
	 * the duration sent with a voice comment.
	 */
	private RecordUtil recordUtil;//语音录制
	/**
	 * MD5 of the time a picture was requested; it names both the camera file under
	 * DEFAULT_DATA_TEMP and the scaled copy under DEFAULT_DATA_IMAGEPATH that publishCommentTask
	 * uploads.
	 */
	private String filename="";
	//判断界面是否改变
	private boolean isChange=false;
	/**
	 * From the optional userid extra; stays empty when the extra is absent, in which case the
	 * owner buttons stay hidden until the topic loads.
	 */
	private String userid="";//用户ID

	/**
	 * Request code for the edit screen; its result carries the updated topic under the key
	 * "topic".
	 */
	private static final int CHANGE_TOPIC=0x113;
	/**
	 * PLAY_TIME shows the time left of the local clip during playback and PLAY_END restores the
	 * full recorded length.
	 */
	private static final int PLAY_TIME = 0x111;
	private static final int PLAY_END  = 0x112;
	//语音播放动画
	private int waves1[] = { R.drawable.say_play1, R.drawable.say_play1_2, R.drawable.say_play1_3, R.drawable.say_play1_4};
	/**
	 * Together with waves1 and waves3 these hold four frames each; the handler picks the array by
	 * msg.arg2 being 1, 2 or 3 and the frame by msg.arg1. Tasks are built with 1 for the topic's
	 * clip, 2 for a comment's clip and 3 for a quoted clip.
	 */
	private int waves2[] = { R.drawable.say_play2, R.drawable.say_play2_2, R.drawable.say_play2_3, R.drawable.say_play2_4};
	private int waves3[] = { R.drawable.say_play3, R.drawable.say_play3_2, R.drawable.say_play3_3, R.drawable.say_play3_4};
	
	
	
	/**
	 * Order matters: the handler must exist before initData gives it to RecordUtil, and views must
	 * be bound before either task renders. Both loads run in parallel on the thread pool; the
	 * comments task gets operation 1, which loads page 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_detail);
		addMessageHandler();
		initData();
		setupView();
		new GetTopicDetailTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new GetTopicCommentsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,1,PAGE_INDEX);
	}
	
	/**
	 * topicid from the extras is used by every API call here; a missing bundle leaves it null and
	 * userid empty. options is used for the topic author's avatar, options2 for pictures and for
	 * comment avatars.
	 */
	private void initData(){
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		if(bundle!=null){
			topicid=bundle.getString("topicid");
			if(bundle.containsKey("userid")){
				userid=bundle.getString("userid");
			}
		}
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.icon_head_default)
		.showImageForEmptyUri(R.drawable.icon_head_default)
		.showImageOnFail(R.drawable.icon_head_default)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型
		.build();
		
		options2 = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default500_200)
		.showImageForEmptyUri(R.drawable.default500_200)
		.showImageOnFail(R.drawable.default500_200)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888)//设置图片的解码类型
		.build();
		// Second-resolution timestamps are hashed into recording names, so two presses within one
		// second produce the same file name.
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置要读取的时间函数
		//录音开启		
		recordUtil = new RecordUtil(this, iHandler, 180, 3);//开启语音录制工具
	}

	/**
	 * Must run after initData because the owner check reads userid. Pull-down sends operation 1 to
	 * reload page 0; pull-up sends operation 2 with PAGE_INDEX so the task loads the next page.
	 */
	private void setupView(){
		btnRight=(ImageView)findViewById(R.id.btnRight);
		btnRight2=(ImageView) findViewById(R.id.btnRight2);
		if(UiCommon.user!=null&&userid.equalsIgnoreCase(UiCommon.user.getUid())){
			btnRight.setVisibility(View.VISIBLE);
			btnRight2.setVisibility(View.VISIBLE);
		}else{
			btnRight.setVisibility(View.GONE);
			btnRight2.setVisibility(View.GONE);
		}
		refresh_view=(PullToRefreshLayout)findViewById(R.id.refresh_view);
		refresh_view.setOnRefreshListener(new OnRefreshListener(){
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				new GetTopicCommentsTask(TopicDetailActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,1,PAGE_INDEX);
			}
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				new GetTopicCommentsTask(TopicDetailActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,2,PAGE_INDEX);
			}
		});
		pull_refresh_scrollview=(PullableScrollView)findViewById(R.id.pull_refresh_scrollview);		
		// Tapping the topic header clears any reply target, so the next send is a top-level
		// comment and the picture button shows again.
		findViewById(R.id.llTop).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(UiCommon.user!=null){
					selectedComment=null;
					edtComment.setHint(getString(R.string.calviren25));
					edtComment.setText("");
					ivRight.setVisibility(View.VISIBLE);
					showSoft();
				}
			}
		});
		tvTitle=(TextView)findViewById(R.id.tvTopicTitle);
		relYuyin=(RelativeLayout)findViewById(R.id.relYuyin);
		ivWave=(ImageView)findViewById(R.id.ivWave);
		tvYuyinLength=(TextView)findViewById(R.id.tvYuyinLength);
		ivPic=(ImageView)findViewById(R.id.ivPic);
		tvContent=(TextView)findViewById(R.id.tvContent);
		ivHead=(ImageView)findViewById(R.id.ivHead);
		ivHat=(ImageView)findViewById(R.id.ivHat);
		tvName=(TextView)findViewById(R.id.tvName);
		llTeacher=(LinearLayout)findViewById(R.id.llTeacher);
		tvLV=(TextView)findViewById(R.id.tvLV);
		rbScore=(RatingBar)findViewById(R.id.rbScore);
		tvStudents=(TextView)findViewById(R.id.tvStudents);
		tvCommentNum=(TextView)findViewById(R.id.tvCommentNum);//评论数量
		tvTime=(TextView)findViewById(R.id.tvTime);//发表时间
		llCommentList=(LinearLayout)findViewById(R.id.llCommentList);
		ivLeft=(ImageView)findViewById(R.id.ivLeft);
		edtComment=(EditText)findViewById(R.id.edtComment);
		llArrow=(LinearLayout)findViewById(R.id.llArrow);
		ivArrow=(ImageView)findViewById(R.id.ivArrow);
		LinearLayout llBottom=(LinearLayout)findViewById(R.id.llBottom);
		ivRight=(ImageView)findViewById(R.id.ivRight);
		llRecord=(LinearLayout)findViewById(R.id.llRecord);
		tv_playtime=(TextView)findViewById(R.id.tv_playtime);
		roundProgressBar=(RoundProgressBar)findViewById(R.id.roundProgressBar);
		lin_playing=(LinearLayout)findViewById(R.id.lin_playing);
		img_voice_state=(ImageView)findViewById(R.id.img_voice_state);
		llBtnBottom=(LinearLayout)findViewById(R.id.llBtnBottom);
		ivCollection=(ImageView)findViewById(R.id.ivCollection);
		// The keyboard's send action posts a text comment (type 0); returning false reports the
		// action as not consumed.
		edtComment.setOnEditorActionListener(new OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView tv, int id , KeyEvent arg2) {
				if(EditorInfo.IME_ACTION_SEND==id){					
					new publishCommentTask(TopicDetailActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,0);//发表评论
				}				
				return false;
			}
		});
		// Signed-out viewers get neither the comment bar nor the favorite button, so those paths
		// are reached only when a user was present at setup.
		if(UiCommon.user!=null){
			llBottom.setVisibility(View.VISIBLE);
			ivCollection.setVisibility(View.VISIBLE);
		}else{
			llBottom.setVisibility(View.GONE);
			ivCollection.setVisibility(View.GONE);
		}
		inputmanger=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		findViewById(R.id.btnLeft).setOnClickListener(this);
		btnRight.setOnClickListener(this);
		btnRight2.setOnClickListener(this);//删除
		ivCollection.setOnClickListener(this);//收藏 
		findViewById(R.id.tvRight).setOnClickListener(this);
		findViewById(R.id.tvCancl).setOnClickListener(this);
		findViewById(R.id.tvSend).setOnClickListener(this);
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		ivArrow.setOnClickListener(this);
		relYuyin.setOnClickListener(this);
		// lin_playing starts as press-and-hold to record; end_voide swaps it to click-to-play
		// after a good recording and cancel swaps it back.
		lin_playing.setOnTouchListener(OnrecordingtouchListener);//触摸监听；
	}
	/**
	 * For example, on a screen 1080 pixels wide where 242 dp converts to 726 pixels, maxWidth
	 * becomes 354.
	 */
	private void calculateMaxWidth(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int windowWidth = dm.widthPixels;//屏幕宽度
		maxWidth=windowWidth-UiCommon.INSTANCE.convertDip2Pixel(242);
	}
	/**
	 * Called after the load and again after an edit, so every field sets both its filled and its
	 * empty state to clear values left from the earlier render.
	 */
	private void showDetail(){
		if(topic!=null){
			// Repeats the owner check with the topic's own userid, which also covers screens
			// opened without the userid extra.
			if(UiCommon.user!=null&&topic.getUserid().equalsIgnoreCase(UiCommon.user.getUid())){
				btnRight.setVisibility(View.VISIBLE);
				btnRight2.setVisibility(View.VISIBLE);
			}else{
				btnRight.setVisibility(View.GONE);
				btnRight2.setVisibility(View.GONE);
			}
			if(!TextUtils.isEmpty(topic.getTitle())){
				// unescapeJava turns Java-style escapes in the text, such as a backslash followed
				// by n, into real characters before display.
				tvTitle.setText(StringEscapeUtils.unescapeJava(topic.getTitle()));
			}else{
				tvTitle.setText("");
			}			
			// The voice row shows only when havevoice is "1" and duration is non-empty and not
			// "0"; the length is shown as the number followed by two apostrophes, so 12 becomes
			// 12''.
			if(!TextUtils.isEmpty(topic.getHavevoice())&&"1".equalsIgnoreCase(topic.getHavevoice())&&!TextUtils.isEmpty(topic.getDuration())&&!"0".equalsIgnoreCase(topic.getDuration())){
				relYuyin.setVisibility(View.VISIBLE);
				tvYuyinLength.setText(topic.getDuration()+"''");
			}else{
				relYuyin.setVisibility(View.GONE);
			}
			// Only the first image is shown; once it loads, the view's height is reset to keep the
			// picture's aspect ratio.
			if(topic.getImagelist()!=null&&topic.getImagelist().size()>=1){
				Image image=topic.getImagelist().get(0);
				imageLoader.displayImage(image.getImageurl(),ivPic,options2,new ImageLoadingListener(){
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// Height is scaled by view width over bitmap width: a 1000x500 bitmap in a
						// 700-pixel view gives 0.7 and a height of 350. The 9 dp top margin is set
						// again because the new LayoutParams replace the old ones.
						float percent=ivPic.getWidth()*1f/loadedImage.getWidth();
						float childHeight=loadedImage.getHeight()*percent;
						LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,(int)childHeight);
						params.setMargins(0, UiCommon.INSTANCE.convertDip2Pixel(9), 0, 0);
						ivPic.setLayoutParams(params);
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
				ivPic.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// The topic image is placed first in the gallery list, so this click opens
						// at index 0.
						imagelist = new ArrayList<String>();
						if(topic.getImagelist()!=null&&topic.getImagelist().size()>=1){
							Image image=topic.getImagelist().get(0);
							imagelist.add(image.getImageurl());
						}
						for (TopicComment tpcom : topicComments) {
							if (!TextUtils.isEmpty(tpcom.getImage())) {
								imagelist.add(tpcom.getImage());
							}
						}
						Bundle bundle = new Bundle();
						bundle.putStringArray("imagelist",imagelist.toArray(new String[imagelist.size()]));
						bundle.putInt("index", 0);
						UiCommon.INSTANCE.showActivity(5,bundle);
					}
				});
				ivPic.setVisibility(View.VISIBLE);
			}else{
				ivPic.setVisibility(View.GONE);
			}
			if(!TextUtils.isEmpty(topic.getContent())){
				tvContent.setText(StringEscapeUtils.unescapeJava(topic.getContent()));
			}else{
				tvContent.setText("");
			}
			if(!TextUtils.isEmpty(topic.getHeadpicpath())){
				imageLoader.displayImage(topic.getHeadpicpath(),ivHead,options);
			}else{
				ivHead.setImageResource(R.drawable.icon_head_default);
			}
			// Only teacher avatars get a click handler that opens the author's page with uid and
			// name.
			if("1".equalsIgnoreCase(topic.getIsteacher())){
				ivHead.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						Bundle bundle=new Bundle();
						bundle.putString("uid",topic.getUserid());
						bundle.putString("name", topic.getUsername());
						UiCommon.INSTANCE.showActivity(28, bundle);
					}
				});
			}
			if(!TextUtils.isEmpty(topic.getUsername())){
				tvName.setText(topic.getUsername());
			}else{
				tvName.setText("");
			}
			// Empty or "0" means not favorited; addFavoriteTopic stores a uid here, and any such
			// non-"0" value shows the filled icon.
			if(!TextUtils.isEmpty(topic.getIsfavorite())&&!"0".equalsIgnoreCase(topic.getIsfavorite())){
				ivCollection.setImageResource(R.drawable.btn_collection_yes);
			}else{
				ivCollection.setImageResource(R.drawable.btn_collection_no);
			}
			if(!TextUtils.isEmpty(topic.getIsteacher())&&"1".equalsIgnoreCase(topic.getIsteacher())){
				ivHat.setVisibility(View.VISIBLE);
				llTeacher.setVisibility(View.VISIBLE);
				rbScore.setVisibility(View.VISIBLE);
				if(!TextUtils.isEmpty(topic.getStudentscount())){
					tvStudents.setText(getString(R.string.calviren18, topic.getStudentscount()));
				}else{
					tvStudents.setText(getString(R.string.calviren18,"0"));
				}
				if(!TextUtils.isEmpty(topic.getLevel())){
					tvLV.setText("LV"+topic.getLevel());
				}else{
					tvLV.setText("");
				}
				// Rounds the average down to a half star: 4.3 % 0.5 leaves 0.3, giving 4.0, while
				// 3.7 leaves 0.2, giving 3.5.
				if(!TextUtils.isEmpty(topic.getEvaluateavgscore())){
					float score = Float.parseFloat(topic.getEvaluateavgscore());
					float mod=score%0.5f;
					score=score-mod;
					rbScore.setRating(score);
				}else{
					rbScore.setRating(0f);
				}
			}else{
				ivHat.setVisibility(View.GONE);
				llTeacher.setVisibility(View.GONE);
				rbScore.setVisibility(View.GONE);
			}
			if(!TextUtils.isEmpty(topic.getCommentcount())){
				tvCommentNum.setText(getString(R.string.calviren19, topic.getCommentcount()));
			}else{
				tvCommentNum.setText(getString(R.string.calviren19,"0"));
			}			
			if(!TextUtils.isEmpty(topic.getCreatetime())){//格式转换
				tvTime.setText(UiCommon.INSTANCE.getDateString(topic.getCreatetime()));
			}else{
				tvTime.setText("");
			}
		}
	}

	//添加回复
	@SuppressLint("InflateParams")
	private View addView(final TopicComment topicComment,final TopicComment linkedcomment,int position){
		// Inflates one comment row and wires its clicks; callers pass the row's index as position,
		// and only position 0 shows the top spacer. linkedcomment, when it has a commentid, fills
		// the quote block of the row.
		View view = LayoutInflater.from(this).inflate(R.layout.topic_comment_item, null);
		TextView tvStudents=(TextView)view.findViewById(R.id.tvStudents);
		ImageView ivHat=(ImageView)view.findViewById(R.id.ivHat);
		LinearLayout llTeacher=(LinearLayout)view.findViewById(R.id.llTeacher);
		TextView tvLV=(TextView)view.findViewById(R.id.tvLV);
		RatingBar rbScore=(RatingBar)view.findViewById(R.id.rbScore);
		TextView tvName=(TextView)view.findViewById(R.id.tvName);
		ImageView ivHead=(ImageView)view.findViewById(R.id.ivHead);
		TextView tvTime=(TextView)view.findViewById(R.id.tvTime);
		TextView tvContent=(TextView)view.findViewById(R.id.tvContent);
		RelativeLayout relYuyin=(RelativeLayout)view.findViewById(R.id.relYuyin);
		final ImageView ivWave=(ImageView)view.findViewById(R.id.ivWave);
		TextView tvYuyinLength=(TextView)view.findViewById(R.id.tvYuyinLength);
		ImageView ivPic=(ImageView)view.findViewById(R.id.ivPic);
		LinearLayout llTopSpace=(LinearLayout)view.findViewById(R.id.llTopSpace);
		
		//引用
		LinearLayout llQuote=(LinearLayout)view.findViewById(R.id.llQuote);
		QuoteTextview tvQuoteContent=(QuoteTextview)view.findViewById(R.id.tvQuoteContent);
		RelativeLayout relQuoteYuyin=(RelativeLayout)view.findViewById(R.id.relQuoteYuyin);
		final ImageView ivQuoteWave=(ImageView)view.findViewById(R.id.ivQuoteWave);
		TextView tvQuoteYuyinLength=(TextView)view.findViewById(R.id.tvQuoteYuyinLength);
		TextView tvPic = (TextView) view.findViewById(R.id.tvPic);
		TextView tvQuoteName=(TextView)view.findViewById(R.id.tvQuoteName);
		if (position==0) {
			llTopSpace.setVisibility(View.VISIBLE);
		} else {
			llTopSpace.setVisibility(View.GONE);
		}
		// Comment avatars use options2, so missing or failed ones show the wide default picture
		// rather than the round head icon.
		if(!TextUtils.isEmpty(topicComment.getHeadpicpath())){
			imageLoader.displayImage(topicComment.getHeadpicpath(),ivHead,options2);
		}else{
			ivHead.setImageResource(R.drawable.default500_200);
		}
		if(!TextUtils.isEmpty(topicComment.getCommenter())){
			tvName.setText(topicComment.getCommenter());
		}else{
			tvName.setText("");
		}
		if(!TextUtils.isEmpty(topicComment.getVoice())){
			relYuyin.setVisibility(View.VISIBLE);
			tvYuyinLength.setText(topicComment.getDuration()+"''");
			// Each voice click queues a new task on the shared manager and stores its URL in
			// currentUrl, which play() later compares with the local recording's path.
			relYuyin.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					currentUrl=topicComment.getVoice();
					MediaplayerTask task=new MediaplayerTask(ivWave,topicComment.getVoice(),1,2);
					manager.addPlayTask(task);
				}
			});
		}else{
			relYuyin.setVisibility(View.GONE);
		}
		// Comments built by publishCommentTask carry localImage, so a just-sent picture is decoded
		// from disk instead of being fetched from its uploaded URL.
		if(!TextUtils.isEmpty(topicComment.getLocalImage())){
			Bitmap bm=BitmapFactory.decodeFile(topicComment.getLocalImage());
			ivPic.setImageBitmap(bm);		
			ivPic.setVisibility(View.VISIBLE);
		}else if(!TextUtils.isEmpty(topicComment.getImage())){
			imageLoader.displayImage(topicComment.getImage(),ivPic,options2);
			ivPic.setVisibility(View.VISIBLE);
		}else{
			ivPic.setVisibility(View.GONE);
		}
		// Finds this comment's picture in the gallery list: index starts at 1 when the topic has
		// an image, and image_size counts comment images before this one. With a topic image and
		// comments A (image), B (none), C (image), clicking C gives image_size 1 at the match and
		// index 2, the third entry.
		ivPic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imagelist = new ArrayList<String>();
				int index = 0;
				int image_size = 0;
				if (topic.getImagelist() != null
						&& topic.getImagelist().size() >= 1) {
					Image image = topic.getImagelist().get(0);
					imagelist.add(image.getImageurl());
					index += 1;
				}
				for (int i = 0; i < topicComments.size(); i++) {
					if (!TextUtils.isEmpty(topicComments.get(i).getImage())) {
						// The match is by object identity, so only the same instance held in
						// topicComments moves the index; otherwise the gallery opens at the first
						// comment image or at index 0.
						if (topicComment == topicComments.get(i)) {
							index += image_size;
						}
						imagelist.add(topicComments.get(i).getImage());
						image_size++;
					}
				}
				Bundle bundle = new Bundle();
				bundle.putStringArray("imagelist", imagelist.toArray(new String[imagelist.size()]));
				bundle.putInt("index", index);
				UiCommon.INSTANCE.showActivity(5,bundle);
			}
		});
		// Teacher rows show the student count, level and half-star rating the same way as the
		// topic header.
		if (!TextUtils.isEmpty(topicComment.getIsteacher()) && "1".equalsIgnoreCase(topicComment.getIsteacher())) {
			ivHat.setVisibility(View.VISIBLE);
			llTeacher.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(topicComment.getStudentscount())) {
				tvStudents.setText(getString(R.string.calviren18,topicComment.getStudentscount()));
			} else {
				tvStudents.setText(getString(R.string.calviren18, "0"));
			}
			if (!TextUtils.isEmpty(topicComment.getLevel())) {
				tvLV.setText("Lv"+topicComment.getLevel());
			} else {
				tvLV.setText("");
			}
			if(!TextUtils.isEmpty(topicComment.getEvaluateavgscore())){
				float score = Float.parseFloat(topicComment.getEvaluateavgscore());
				float mod=score%0.5f;
				score=score-mod;
				rbScore.setRating(score);
			}else{
				rbScore.setRating(0f);
			}
		} else {
			llTeacher.setVisibility(View.GONE);
			ivHat.setVisibility(View.GONE);
		}
		if(!TextUtils.isEmpty(topicComment.getCommenttime())){
			tvTime.setText(UiCommon.INSTANCE.getDateString(topicComment.getCommenttime()));
		}else{
			tvTime.setText("");
		}
		// Rows with empty content hide the text view instead of showing blank text.
		if(!TextUtils.isEmpty(topicComment.getContent())){
			tvContent.setText(StringEscapeUtils.unescapeJava(topicComment.getContent()));
		}else{
			tvContent.setVisibility(View.GONE);
		}
		// Tapping a row makes it the reply target unless the record panel is open or no user is
		// signed in; the picture button is hidden, so a reply goes out as text or voice.
		view.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(llRecord.getVisibility()!=View.VISIBLE&&UiCommon.user!=null){
					selectedComment=topicComment;
					edtComment.setHint(getString(R.string.calviren26,topicComment.getCommenter()));
					edtComment.setText("");
					ivRight.setVisibility(View.INVISIBLE);
					showSoft();
				}
			}
		});
		// The quote shows the quoted text followed by two spaces, four dashes and the commenter's
		// name; when the quote has no text only the author line tvQuoteName is shown. tvPic
		// appears when the quoted comment had a picture.
		if(linkedcomment!=null&&!TextUtils.isEmpty(linkedcomment.getCommentid())){			
			llQuote.setVisibility(View.VISIBLE);
			if(!TextUtils.isEmpty(linkedcomment.getContent())){
				tvQuoteContent.setVisibility(View.VISIBLE);
				tvQuoteContent.setText(StringEscapeUtils.unescapeJava(linkedcomment.getContent())+"  ----"+linkedcomment.getCommenter());
				tvQuoteName.setVisibility(View.GONE);
			}else{
				tvQuoteName.setVisibility(View.VISIBLE);
				tvQuoteContent.setVisibility(View.GONE);
			}			
			if(!TextUtils.isEmpty(linkedcomment.getVoice())){
				relQuoteYuyin.setVisibility(View.VISIBLE);
				tvQuoteYuyinLength.setText(linkedcomment.getDuration()+"''");
				relQuoteYuyin.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						currentUrl=linkedcomment.getVoice();
						MediaplayerTask task=new MediaplayerTask(ivQuoteWave,linkedcomment.getVoice(),1,3);
						manager.addPlayTask(task);
					}
				});
			}else{
				relQuoteYuyin.setVisibility(View.GONE);
			}
			if (TextUtils.isEmpty(linkedcomment.getImage())) {
				tvPic.setVisibility(View.GONE);
			} else {
				tvPic.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(linkedcomment.getCommenter())) {
				tvQuoteName.setText("  ----"+linkedcomment.getCommenter());
			}
		}else{
			llQuote.setVisibility(View.GONE);
		}
		// The avatar opens the commenter's page only when the comment is marked as a teacher's;
		// other taps do nothing.
		ivHead.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if("1".equalsIgnoreCase(topicComment.getIsteacher())){
					Bundle bundle=new Bundle();
					bundle.putString("uid",topicComment.getUserid());
					bundle.putString("name", topicComment.getCommenter());
					UiCommon.INSTANCE.showActivity(28, bundle);
				}
			}
		});
		return view;
	}
	/**
	 * Reply target; null means a top-level comment. publishCommentTask sends its commentid as
	 * linkedcommentid and clears it after a successful post.
	 */
	private TopicComment selectedComment;//选中的回复
	private void hideSoft(){
		inputmanger.hideSoftInputFromWindow(edtComment.getWindowToken(), 0); 
	}
	private void showSoft(){
		// Focus is taken first so the toggled keyboard types into the comment box.
		edtComment.requestFocus();
		inputmanger.toggleSoftInput(0, 2);
	}
	/**
	 * 添加图片 
	 */
	private PhotoUtil photoUtil;
	/**
	 * filename must be set before this call; it is handed to the dialog and is the name
	 * onActivityResult looks up under DEFAULT_DATA_TEMP for request code 1.
	 */
	public void addPic() {
		if (photoUtil == null) {
			photoUtil = PhotoUtil.getInstance();
		}
		photoUtil.showPhotoDialog(this, filename,false);
	}

	/**
	 * 语音录制结束
	 */
	private void end_voide(boolean flag) {
		// On failure the time display resets and the name is dropped, so there is no file to send.
		// On success the length shows as mm:ss, 75 seconds giving 01:15, the mode buttons are
		// locked, the send and cancel bar appears, and lin_playing switches from hold-to-record to
		// click-to-play.
		if (!flag) {//录制失败
			tv_playtime.setText(getString(R.string.topic_p2));
			voice_fileName="";
		} else {
			tv_playtime.setText(String.format("%1$02d:%2$02d",recordUtil.getTime() / 60, recordUtil.getTime() % 60));
			img_voice_state.setImageResource(R.drawable.icon_luyin);
			ivLeft.setEnabled(false);
			ivArrow.setEnabled(false);
			llBtnBottom.setVisibility(View.VISIBLE);
			state = 1;
			lin_playing.setOnTouchListener(null);
			lin_playing.setOnClickListener(this);
		}
	}

	/**
	 * Called from play() when the local recording starts, so the ring's scale matches the clip's
	 * total length before progress messages arrive.
	 */
	private void setProgress(){//设置进度
		progress=0;
		max=manager.getTotalLength();//获取总长度
		roundProgressBar.setMax(max);
	}
	/**
	 * A new manager is fetched on every resume because onPause destroys it, and this screen's
	 * handler and play listener are attached to it again.
	 */
	protected void onResume() {
		super.onResume();
		calculateMaxWidth();
		manager=MediaplayerManager.getInstance(this, iHandler);
		manager.setPlayListener(this);
	}

	protected void onPause() {
		super.onPause();
		// Destroys the shared player instance on each pause; onResume obtains a new one.
		MediaplayerManager.getInstance(this).destory();//销毁音频服务
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Creates iHandler on the UI thread and must run before initData hands it to RecordUtil. It
	 * routes recorder messages 1 and 2, player messages 1638 and 1365, and this screen's own
	 * PLAY_TIME and PLAY_END.
	 */
	private void addMessageHandler(){
		iHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:// 如果录音自动完成，那更新录音状态
					// Uses stopRecording's result to decide success or failure, the same as
					// lifting the finger does.
					boolean flag = recordUtil.stopRecording();
					end_voide(flag);
					break;
				case 2:	//更新语音记录的时间
					// For example, arg1 of 125 shows 02:05.
					int second = msg.arg1;
					int minute = second/60;
					int sec = second%60;
					tv_playtime.setText(String.format("%1$02d:%2$02d", minute,sec));
				break;
			case 1638:	//播放完成和动画状态播放
				// An ImageView payload is a waveform frame update; a LinearLayout payload is the
				// local recording's panel, so the controls reset and PLAY_END restores the full
				// length.
				if(msg.obj instanceof ImageView){  //null, 图片
					ImageView iv=(ImageView) msg.obj;
					int i=msg.arg1;
					int type=msg.arg2;
					// arg1 indexes the four-frame array and arg2 picks the array; any other arg2
					// leaves the image unchanged.
					if(type==1){iv.setImageResource(waves1[i]);
					}else if(type==2){iv.setImageResource(waves2[i]);}
					else if(type==3){iv.setImageResource(waves3[i]);
					}
				}else if(msg.obj instanceof LinearLayout){  //语音播放
					Log.e("lihua", "WAVE_CHANGED  PLAY_END");
					voicecompletion();  //播放完成初始化
					iHandler.sendEmptyMessage(PLAY_END);  //播放完成
				}
				break;
			case 1365:	//语音播放时更新时间和动画状态
				// Frame updates are handled as in 1638; for the local clip the player's position
				// moves the ring and is forwarded as whole seconds in a PLAY_TIME message.
				if(msg.obj instanceof ImageView){//null, 图片
					ImageView iv=(ImageView) msg.obj;
					int ii=msg.arg1;
					int type=msg.arg2;
					if(type==1){iv.setImageResource(waves1[ii]);
					}else if(type==2){iv.setImageResource(waves2[ii]);}
					else if(type==3){iv.setImageResource(waves3[ii]);
					}
				}else if(msg.obj instanceof LinearLayout){  //语音播放
					progress = manager.getProgress();//获取当前进度
					roundProgressBar.setProgress(progress);//控制进度条
					Message message=new Message();
					message.what = PLAY_TIME;
					message.arg1 = progress/1000;
					iHandler.sendMessage(message);
				}
				break;
			case PLAY_TIME://更新播放时间显示
				// Counts down from the recorded length: 30 seconds recorded and 12 played leaves
				// 18, shown as 00:18.
				int _time = recordUtil.getTime()- msg.arg1;
				int _minute = _time/60;
				int _sec = _time%60;
				tv_playtime.setText(String.format("%1$02d:%2$02d",_minute,_sec));
				break;
			case PLAY_END://重置时间显示
				int time = recordUtil.getTime();
				int seconds = time%60;
				int min = time/60;
				tv_playtime.setText(String.format("%1$02d:%2$02d",min,seconds));
				break;
			default:
				break;
			}
		};
		};
	}

	//按键监听
	
	@Override
	public void onClick(View v) {
		// Handles clicks for the header buttons, the input bar, the record panel and the favorite
		// icon.
		switch (v.getId()) {
		// Discards the recording and restores hold-to-record; playback is stopped only when the
		// manager's current task plays this panel's clip.
		case R.id.tvCancl://清理
			voice_fileName="";
			typeMode=TypeMode.unrecorded;
			ivLeft.setEnabled(true);
			ivArrow.setEnabled(true);
			if (manager.getCurrentTask()!=null&&lin_playing== manager.getCurrentTask().getView()) {
				manager.stop();	//播放终止			
			}
			//语音进度条
			roundProgressBar.setProgress(0);//设定语音进度为0
			tv_playtime.setText(getString(R.string.topic_p2));
			llBtnBottom.setVisibility(View.GONE);//隐藏底部按钮
			img_voice_state.setImageResource(R.drawable.icon_mic);//更换按钮显示录音
			lin_playing.setOnClickListener(null);
			lin_playing.setOnTouchListener(OnrecordingtouchListener);
			break;
		// Reports RESULT_OK only after an edit result was received; otherwise the screen just
		// closes.
		case R.id.btnLeft://返回
			if(isChange)
				setResult(RESULT_OK, null);
			finish();
			break;
		// The topic's type string is parsed to an int and sent with the whole topic; the edit
		// result returns through CHANGE_TOPIC.
		case R.id.btnRight://编辑
			if(topic!=null){//修改内容传递
				Bundle bundle=new Bundle();
				bundle.putInt("topic_type",1);
				bundle.putSerializable("topic", topic);
				bundle.putInt("type",Integer.parseInt(topic.getType()));
				UiCommon.INSTANCE.showActivityForResult(17, bundle, CHANGE_TOPIC);
			}
			break;
		// Deletion runs only after confirm; cancel just closes the dialog.
		case R.id.btnRight2://删除
			UiCommon.INSTANCE.showDialog(this,getString(R.string.calviren28), new DialogListener(){
				@Override
				public void onConfirm(Dialog dialog) {
					dialog.cancel();
					new DeleteTopic(TopicDetailActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				@Override
				public void onCancl(Dialog dialog) {
					dialog.cancel();
				}
			}, R.string.cancel,R.string.confirm);
			break;
		// Plays the topic's own clip with the type 1 wave frames on ivWave.
		case R.id.relYuyin:
			currentUrl=topic.getVoiceurl();
			manager.addPlayTask(new MediaplayerTask(ivWave,topic.getVoiceurl(),1,1));
			break;
		// From texting it hides the keyboard and opens the record panel with its arrow; from
		// unrecorded it returns to text, and the picture button comes back only for top-level
		// comments because replies hide it.
		case R.id.ivLeft://输入切换
			if (typeMode == TypeMode.texting) {	
				hideSoft();				
				llRecord.setVisibility(View.VISIBLE);
				ivLeft.setImageResource(R.drawable.btn_bg6);//改变按钮
				typeMode = TypeMode.unrecorded;
				ivRight.setVisibility(View.INVISIBLE);
				edtComment.setVisibility(View.GONE);
				llArrow.setVisibility(View.VISIBLE);
				ivArrow.setImageResource(R.drawable.btn_bg7);
			}else if (typeMode == TypeMode.unrecorded) {//切换到输入文字
				llRecord.setVisibility(View.GONE);
				ivLeft.setImageResource(R.drawable.icon_sound2);
				typeMode = TypeMode.texting;
				if(selectedComment==null){
					ivRight.setVisibility(View.VISIBLE);
				}				
				edtComment.setVisibility(View.VISIBLE);
				showSoft();
				llArrow.setVisibility(View.GONE);				
			}
			break;
		// In record mode the arrow collapses or expands the record panel and flips its icon.
		case R.id.ivArrow:
			if(typeMode == TypeMode.unrecorded){//输入录音按钮
				if(llRecord.getVisibility() == View.VISIBLE){
					llRecord.setVisibility(View.GONE);
					ivArrow.setImageResource(R.drawable.btn_arrow2);
				}else{
					llRecord.setVisibility(View.VISIBLE);
					ivArrow.setImageResource(R.drawable.btn_bg7);
				}
			}
			break;
		// A fresh time-based name is made before each picture request so a new shot does not
		// overwrite the previous file.
		case R.id.ivRight:	//输入图片
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        filename=MD5Util.MD5(formatter.format(new Date()));
			addPic();	
			break;
		case R.id.lin_playing://播放事件
			// The icon toggles before the file check, so a missing file still flips the icon while
			// the tip is shown and nothing is queued.
			if (state == 1) {
				img_voice_state.setImageResource(R.drawable.icon_luyin_stop);//停止按钮显示
				state = 2;
			} else if (state == 2) {
				img_voice_state.setImageResource(R.drawable.icon_luyin);
				state = 1;
			}
			if(!"".equals(voice_fileName)){
				File file = new File(UiCommon.INSTANCE.DEFAULT_DATA_FILE+ "/" + voice_fileName);//更新语音地址
				if (!file.exists()) {
					UiCommon.INSTANCE.showTip("文件路径不存在");
					break;
				}
				currentUrl=UiCommon.INSTANCE.DEFAULT_DATA_FILE+ "/" + voice_fileName;
				MediaplayerTask task=new MediaplayerTask(lin_playing,file.getAbsolutePath(),0,4);
				manager.addPlayTask(task);
			}
			break;
		case R.id.tvSend:
			// Sends the recording as a voice comment (type 1), uploading voice_fileName from
			// DEFAULT_DATA_FILE.
			new publishCommentTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);//发送语音评论
			break;
		case R.id.ivCollection:
			if(topic!=null){
				// Exactly "0" adds the favorite; anything else, including an empty value, removes
				// it.
				if(!TextUtils.isEmpty(topic.getIsfavorite())&&"0".equalsIgnoreCase(topic.getIsfavorite())){
					new addFavoriteTopic(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					new deleteFavoriteTopic(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			break;
		default:
			break;

		}
	}
	//播放完成
	private void voicecompletion(){
		// Runs when the handler sees the local clip finish; the panel returns to recorded and
		// ready to play.
		roundProgressBar.setProgress(0);//播放结束进度恢复为0
		img_voice_state.setImageResource(R.drawable.icon_luyin);//更换按钮为播放
		state=1;//状态恢复为录音完成
	}
	//按钮长按
	View.OnTouchListener OnrecordingtouchListener = new View.OnTouchListener(){
		// Press stops any playback and, when external storage is present, starts a new recording
		// named from the press time, creating the data folder if needed; lift stops it and passes
		// the result to end_voide. Returning true keeps the gesture so ACTION_UP reaches this
		// listener.
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				manager.stop();
				voice_fileName=MD5Util.MD5(format.format(new Date()));
				if (UiCommon.INSTANCE.isExternalStorageExist()) {
					if (!new File(UiCommon.INSTANCE.DEFAULT_DATA_FILE).exists()) {
						new File(UiCommon.INSTANCE.DEFAULT_DATA_FILE).mkdirs();
					}
					tv_playtime.setText(String.format("%1$02d:%2$02d", 0,0));
					recordUtil.onRecord(UiCommon.INSTANCE.DEFAULT_DATA_FILE+ "/" + voice_fileName);
				}
				break;
			case MotionEvent.ACTION_UP:
				 Log.e("info","MotionEvent.ACTION_UP");
		 		 boolean result = recordUtil.stopRecording();//停止录音		 		
		 		 end_voide(result);
		 		 break;
			}			
			return true;
		}
	};
	@Override
	public void play(MediaplayerTask task) {
		// Resets the progress ring only when currentUrl, the clip queued last, matches the local
		// recording's path, ignoring case.
		if(!TextUtils.isEmpty(voice_fileName)){
			String url=UiCommon.INSTANCE.DEFAULT_DATA_FILE+ "/" + voice_fileName;
			if(url.equalsIgnoreCase(currentUrl)){
				setProgress();
			}
		}
	}
	@Override
	public void stop(MediaplayerTask task) {
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key gives UiCommon.processBackKey the first chance to consume it; only when
		// that returns false does the screen close, reporting RESULT_OK after an edit. Back always
		// returns true here.
		boolean flag=true;
		if(keyCode == KeyEvent.KEYCODE_BACK){ //返回
			if(!UiCommon.INSTANCE.processBackKey()){
				if(isChange)
					setResult(RESULT_OK, null);
				finish();
			}
		}else{
			flag=super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	@Override
	public void completion(MediaplayerTask task) {
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both picture paths scale the image, save it as JPEG quality 90 under
		// DEFAULT_DATA_IMAGEPATH with filename and then post it as a type 2 comment; CHANGE_TOPIC
		// takes the edited topic.
		if(resultCode == RESULT_OK){
			if (requestCode == 1) {//拍照
				try {
					File mCurrentPhotoFile = new File(UiCommon.INSTANCE.DEFAULT_DATA_TEMP, filename);
					if (mCurrentPhotoFile != null && mCurrentPhotoFile.exists()) {
						// The degree read from the photo is applied through rotaingImageView after
						// decoding, so the saved copy is turned by that angle.
						int degree = UiCommon.INSTANCE.readPictureDegree(mCurrentPhotoFile.getAbsolutePath());						
					    BitmapFactory.Options bmOptions = new BitmapFactory.Options();//缩放后的bitmap
					    bmOptions.inJustDecodeBounds = true; //只为了解析图片大小，不解析图片内容占用内存
					    BitmapFactory.decodeFile(UiCommon.INSTANCE.DEFAULT_DATA_TEMP+ "/" + filename, bmOptions);
					    int scale = 1;
					    // Sample size is the width divided by 640, rounded up, once it exceeds
					    // 640: 1920 gives 3, 2000 gives 4, and 640 or less stays 1. BitmapFactory
					    // rounds non-power-of-two sample sizes down, so 3 decodes like 2.
					    if(bmOptions.outWidth>640&&bmOptions.outWidth%640!=0){
		                    scale=bmOptions.outWidth/640+1;
		                }else if(bmOptions.outWidth>640&&bmOptions.outWidth%640==0){
		                    scale=bmOptions.outWidth/640;
		                }
					    bmOptions.inJustDecodeBounds = false;
					    bmOptions.inSampleSize = scale;
					    Bitmap b = BitmapFactory.decodeFile(UiCommon.INSTANCE.DEFAULT_DATA_TEMP+ "/" + filename, bmOptions);
					    Bitmap newbitmap=UiCommon.INSTANCE.rotaingImageView(degree,b);
					    //把bitmap转换成file
					    File dirFile = new File(UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH);
						if (!dirFile.exists()) {
							dirFile.mkdirs();
						}
						File file = new File(UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH, filename);
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        				newbitmap.compress(Bitmap.CompressFormat.JPEG,90,bos);
						bos.flush();
						bos.close();
						b.recycle();
						newbitmap.recycle();//销毁图片
						new publishCommentTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(requestCode == 3){//图库选择图片
				try{
					Uri uri = data.getData();
					if(uri!=null){
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				        filename=MD5Util.MD5(formatter.format(new Date()));
						InputStream input;		
						int scale = 1;
					    input = getContentResolver().openInputStream(uri);	    
					    BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();//缩放后的bitmap
					    onlyBoundsOptions.inJustDecodeBounds=true;
					    onlyBoundsOptions.inDither=true;//optional
					    onlyBoundsOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;//optional
					    BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
					    input.close();
					    int originalWidth=onlyBoundsOptions.outWidth;
					    // Gallery images scale only above 800 pixels wide, still dividing by 640:
					    // 800 stays at 1, 1000 gives 2 and 1280 gives 2.
					    if(originalWidth>800&&originalWidth%640!=0){
		                    scale=originalWidth/640+1;
		                }else if(originalWidth>800&&originalWidth%640==0){
		                    scale=originalWidth/640;
		                }
					    onlyBoundsOptions.inJustDecodeBounds=false;
					    onlyBoundsOptions.inSampleSize=scale;
					    // The stream is opened again because the bounds pass read and closed the
					    // first one.
					    input = this.getContentResolver().openInputStream(uri);
					    Bitmap newbitmap = BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
					    input.close();
					    File dirFile = new File(UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH);
						if (!dirFile.exists()) {
							dirFile.mkdirs();
						}
						File file = new File(UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH, filename);
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        				newbitmap.compress(Bitmap.CompressFormat.JPEG,90,bos);
						bos.flush();
						bos.close();
						newbitmap.recycle();//销毁图片
						new publishCommentTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,2);
					}
				}catch(Exception e){
					e.printStackTrace();
					UiCommon.INSTANCE.showTip(getString(R.string.load_fail));
				}
				
			}else if(requestCode==CHANGE_TOPIC){
				// Takes the edited topic from the result, re-renders it and sets isChange so
				// leaving reports RESULT_OK.
				Bundle bundle=data.getExtras();
				topic=(Topic)bundle.getSerializable("topic");
				showDetail();
				isChange=true;
			}
		 }
	}
	//获取帖子
	class GetTopicDetailTask extends LoadingDialog<Integer, AllResponse>{
		/**
		 * Loads the topic by topicid off the UI thread; on code 1 it converts the image list and
		 * renders the header, otherwise the header stays empty.
		 */
		public GetTopicDetailTask(Context activity) {
			super(activity, false,true);
		}
		@Override
		public AllResponse doInBackground(Integer... params) {
			return GetApi.getTopicById(topicid);
		}
		@Override
		public void doStuffWithResult(AllResponse result) {
			if(result.getCode()==1){
				topic=result.getEData(Topic.class);
				if(topic.getImagelist()!=null&&topic.getImagelist().size()>=1){
					// Replaces the raw list with typed Image objects so the Image reads in
					// showDetail and the gallery clicks succeed.
					topic.setImagelist(topic.gotImageList(Image.class));
				}
				showDetail();
			}
		}
	}
	//回复列表
	class GetTopicCommentsTask extends LoadingDialog<Integer, AllResponse>{
		/**
		 * 1 reloads from page 0; any other value loads the page after the one passed in.
		 */
		private int operation;
		private int page;
		/**
		 * The fetched page, or null when the request or parsing failed; doStuffWithResult then
		 * changes nothing.
		 */
		private List<TopicComment> tempComments;
		// Copied on the UI thread that makes the task, as sending a comment adds to topicComments.
		private List<TopicComment> shown=new ArrayList<TopicComment>(topicComments);
		public GetTopicCommentsTask(Context activity) {
			super(activity, false,true);
		}
		@Override
		public AllResponse doInBackground(Integer... params) {
			operation=params[0];
			page=params[1];
			if(operation==1){
				page=0;
			}else{
				page+=1;
			}
			// Offsets for the request: page 0 asks for 0 to 20 and page 2 for 40 to 60, so
			// load-more with PAGE_INDEX 1 fetches the third page.
			int sindex=page*PAGE_SIZE;
			int eindex=(page+1)*PAGE_SIZE;
			AllResponse aResponse=GetApi.getTopicComments(topicid,sindex,eindex);
			if(aResponse!=null&&aResponse.getCode()==1){
				TopicComment tempTopicComment=aResponse.getEData(TopicComment.class);
				if(tempTopicComment!=null){
					tempComments=tempTopicComment.getEList(TopicComment.class);
					if(tempComments!=null){
						if(operation==1){
							if(tempComments.size()>0&&tempComments.size()%PAGE_SIZE==0){
								canLoadMore=true;
								refresh_view.setCanPuLLUP(true);
							}else{
								canLoadMore=false;
								refresh_view.setCanPuLLUP(false);
							}
							}else{
							// Walks the new page backwards so that removing a duplicate does not
							// shift entries still to be checked. A comment already shown when the
							// task was made, such as one posted here after the last load, is
							// dropped when its commentid matches, ignoring case.
							for (int i = tempComments.size() - 1; i >= 0; i--) {
								for (int j = 0; j < shown.size(); j++) {
									if (tempComments.get(i).getCommentid().equalsIgnoreCase(shown.get(j).getCommentid())) {
										tempComments.remove(i);
										break;
									}
								}
							}
						}					
						// A non-empty page whose size is a multiple of 20 may be followed by more,
						// so pull-up stays enabled. 20 results enable it, while 13 or 0 disable
						// it. canLoadMore is set true together with enabling pull-up.
						if(tempComments.size()>0&&tempComments.size()%PAGE_SIZE==0){
							canLoadMore=true;
							refresh_view.setCanPuLLUP(true);
						}else{
							canLoadMore=false;
							refresh_view.setCanPuLLUP(false);
						}
					}
				}
				
				// PAGE_INDEX moves only on code 1, so a failed load-more asks for the same page
				// next time, and any refresh puts it back to 0.
				PAGE_INDEX=page;
			}
			return aResponse;
		}
		/**
		 * Ends the pull animation matching the operation, except on the first run, which came from
		 * onCreate rather than a gesture.
		 */
		public void onPostExecute(AllResponse result) {
			super.onPostExecute(result);
			if(!isFirst){
				if(operation==1){
					refresh_view.refreshFinish(0);
				}else{
					refresh_view.loadmoreFinish(0);
				}
			}else{
				isFirst=false;
			}
		}
		@Override
		public void doStuffWithResult(AllResponse result) {
			// Refresh replaces topicComments with the new page and rebuilds every row. Load-more
			// appends and passes the current child count as the first new row's position, so it
			// gets the top spacer only when the list was empty.
			if(result.getCode()==1&&tempComments!=null){
				if(operation==1){
					topicComments.clear();
					topicComments=tempComments;
					llCommentList.removeAllViews();
					for(int i=0;i<tempComments.size();i++){
						View view;
						if (i == 0) {
							view = addView(tempComments.get(i), tempComments.get(i).getLinkedcomment(), i);
						} else {
							view = addView(tempComments.get(i), tempComments.get(i).getLinkedcomment(), i);
						}
						llCommentList.addView(view);
					}
					//事件统计
					MobclickAgent.onEvent(TopicDetailActivity.this, "TopicDetail");
				}else{
					topicComments.addAll(tempComments);
					for(int i=0;i<tempComments.size();i++){
						View view;
						if (i == 0) {
							view = addView(tempComments.get(i), tempComments.get(i).getLinkedcomment(), llCommentList.getChildCount());
						} else {
							view = addView(tempComments.get(i), tempComments.get(i).getLinkedcomment(), i);
						}
						llCommentList.addView(view);
					}
				}
			}
		}
	}
	//删除帖子
	class DeleteTopic extends LoadingDialog<Void, AllResponse>{
		/**
		 * On success shows the tip, then after 500 ms sets RESULT_OK and finishes; other results
		 * show the server's message when it has one.
		 */
		public DeleteTopic(Context activity) {
			super(activity,false,true);
		}
		@Override
		public AllResponse doInBackground(Void... params) {
			return GetApi.deleteTopic2(topicid);
		}
		@Override
		public void doStuffWithResult(AllResponse result) {
			if(result.getCode()==1){
				UiCommon.INSTANCE.showTip(getString(R.string.calviren27));
				iHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						setResult(RESULT_OK);
						finish();
					}
				},500);
			}else if(!TextUtils.isEmpty(result.getMsg())){
				UiCommon.INSTANCE.showTip(result.getMsg());
			}
		}
	}
	//添加收藏
	class addFavoriteTopic extends LoadingDialog<Void, AllResponse>{
		/**
		 * On success stores the user's uid in isfavorite, or "100" without a user, which
		 * showDetail and the favorite click both read as favorited.
		 */
		public addFavoriteTopic(Context activity) {
			super(activity,false,true);
		}
		@Override
		public AllResponse doInBackground(Void... params) {
			return GetApi.addFavoriteTopic(topicid);
		}
		@Override
		public void doStuffWithResult(AllResponse result) {
			if(result.getCode()==1){
				topic.setIsfavorite(UiCommon.user!=null?UiCommon.user.getUid():"100");
				ivCollection.setImageResource(R.drawable.btn_collection_yes);
			}
		}
	}
	//取消收藏
	class deleteFavoriteTopic extends LoadingDialog<Void, AllResponse>{
		/**
		 * Calls GetApi.deleteTopic with topicid; on code 1 sets isfavorite to "0" so the next tap
		 * adds the favorite again.
		 */
		public deleteFavoriteTopic(Context activity) {
			super(activity,false,true);
		}
		@Override
		public AllResponse doInBackground(Void... params) {
			return GetApi.deleteTopic(topicid);
		}
		@Override
		public void doStuffWithResult(AllResponse result) {
			if(result.getCode()==1){
				topic.setIsfavorite("0");
				ivCollection.setImageResource(R.drawable.btn_collection_no);
			}
		}
	}
	//发表评论
	class publishCommentTask extends LoadingDialog<Integer, AllResponse> {
		private int type;// 0-文字 1-语音2-添加图片
		/**
		 * Defaults sent for the parts a comment type leaves out: empty text, voice and image, a
		 * duration of "0" and no linked comment.
		 */
		private String content = "";
		private String voice = "";
		private String duration = "0";
		private String image = "";
		private String linkedcommentid = "";
		public publishCommentTask(Context activity) {
			super(activity, false, true);
		}

		@Override
		public AllResponse doInBackground(Integer... params) {
			AllResponse aResponse = null;
			type = params[0];
			// The reply target is read when the task runs, so the linked commentid is the one
			// selected at send time.
			if (selectedComment != null) {
				linkedcommentid = selectedComment.getCommentid();
			}
			if (type == 0) {
				content = edtComment.getText().toString();
				// An empty text box returns null without calling the server.
				if (TextUtils.isEmpty(content)) {
					return aResponse;
				}
			} else if (type == 1) {
				// The upload's return value becomes the voice field, and the duration is the
				// recorder's last length in seconds as a string.
				voice = UiCommon.INSTANCE.uploadFile(TopicDetailActivity.this,UiCommon.INSTANCE.DEFAULT_DATA_FILE + "/" + voice_fileName,
						1,null,completeListener);
				duration = String.valueOf(recordUtil.getTime());				
			} else if (type == 2) {
				image = UiCommon.INSTANCE.uploadFile(TopicDetailActivity.this,UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH + "/" + filename,
						0,null,completeListener);
			}
			aResponse = GetApi.publishComment(topicid, linkedcommentid, content, voice, duration, image);
			return aResponse;
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			// On success builds a local TopicComment that mirrors what was sent, so the new row
			// appears without reloading. Author fields come from mineInfo when present, otherwise
			// from user, and commentid comes from the response when it has one.
			if (result.getCode() == 1) {
				MobclickAgent.onEvent(TopicDetailActivity.this, "PublishComment");
				EResult eresult = result.getEData(EResult.class);
				TopicComment topicComment = new TopicComment();
				String commenttime = UiCommon.INSTANCE.getNowTime();
				topicComment.setCommenttime(commenttime);
				if (type == 0) {
					topicComment.setContent(content);
				} else if (type == 1) {
					topicComment.setDuration(duration);
					topicComment.setVoice(voice);
				} else if (type == 2) {
					topicComment.setImage(image);
					topicComment.setLocalImage(UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH + "/" + filename);
				}
				if (UiCommon.mineInfo != null) {
					topicComment.setCommenter(UiCommon.mineInfo.getNickname());
					topicComment.setHeadpicpath(UiCommon.mineInfo.getHeadpicpath());
					topicComment.setUserid(UiCommon.mineInfo.getUid());
					topicComment.setLevel(UiCommon.mineInfo.getLevel());
					topicComment.setIsteacher(UiCommon.mineInfo.getType()+"");
					TeacherInfo teacherInfo = UiCommon.mineInfo.getTeacherdata();
					if (teacherInfo!=null) {
						topicComment.setEvaluateavgscore(teacherInfo.getEvaluateavgscore()+"");
						topicComment.setStudentscount(teacherInfo.getStudentsnum()+"");
					}
				} else if (UiCommon.user != null) {
					topicComment.setCommenter(UiCommon.user.getNickname());
					topicComment.setHeadpicpath(UiCommon.user.getHeadpicpath());
					topicComment.setUserid(UiCommon.user.getUid());
					topicComment.setLevel(UiCommon.user.getLevel());
					topicComment.setIsteacher(UiCommon.user.getType());
				}
				if (eresult != null) {
					topicComment.setCommentid(eresult.getCommentid());
				}
				// The quote is a field-by-field copy of the reply target, taken before
				// selectedComment is cleared below.
				TopicComment linkedcomment = null;
				if (selectedComment != null) {
					linkedcomment = new TopicComment();
					linkedcomment.setCommentid(selectedComment.getCommentid());
					linkedcomment.setCommenttime(selectedComment.getCommenttime());
					linkedcomment.setContent(selectedComment.getContent());
					linkedcomment.setDuration(selectedComment.getDuration());
					linkedcomment.setVoice(selectedComment.getVoice());
					linkedcomment.setImage(selectedComment.getImage());
					linkedcomment.setCommenter(selectedComment.getCommenter());
				}
				// After a text post the picture button returns; after a voice post the record
				// panel is reset as on cancel and the input switches back to text.
				if (type == 0) {
					ivRight.setVisibility(View.VISIBLE);
				} else if (type == 1) {
					//调用清除
					voice_fileName="";
					typeMode=TypeMode.texting;
					ivLeft.setEnabled(true);
					ivArrow.setEnabled(true);
					if (manager.getCurrentTask()!=null&&lin_playing== manager.getCurrentTask().getView()) {
						manager.stop();	//播放终止			
					}
					//语音进度条
					roundProgressBar.setProgress(0);//设定语音进度为0
					tv_playtime.setText(getString(R.string.topic_p2));
					llBtnBottom.setVisibility(View.GONE);//隐藏底部按钮
					img_voice_state.setImageResource(R.drawable.icon_mic);//更换按钮显示录音
					lin_playing.setOnClickListener(null);
					lin_playing.setOnTouchListener(OnrecordingtouchListener);
					
					llRecord.setVisibility(View.GONE);
					ivLeft.setImageResource(R.drawable.icon_sound2);
					typeMode = TypeMode.texting;
					ivRight.setVisibility(View.VISIBLE);
					edtComment.setVisibility(View.VISIBLE);
					llArrow.setVisibility(View.GONE);
				}
				selectedComment = null;
				edtComment.setHint(getString(R.string.calviren25));
				edtComment.setText("");
				// The new row's position is the list size, so only the first comment on an empty
				// thread shows the top spacer.
				if (topicComments.size() == 0) {
					View view = addView(topicComment, linkedcomment, 0);
					llCommentList.addView(view);
				} else {
					View view = addView(topicComment, linkedcomment,topicComments.size());
					llCommentList.addView(view);
				}
				// Adding the comment to topicComments lets a later load-more drop the server's
				// copy of it through the shown snapshot.
				topicComments.add(topicComment);
				// The scroll is posted so it runs after the new row is laid out, reaching the true
				// bottom.
				iHandler.post(new Runnable() {
					@Override
					public void run() {
						pull_refresh_scrollview.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
		}
	}
	/**
	 * Passed to every upload in publishCommentTask; its callback leaves the outcome unused.
	 */
	CompleteListener completeListener = new CompleteListener() {//上传
		@Override
		public void result(boolean isComplete, String result, String error) {
		}
	};
}
