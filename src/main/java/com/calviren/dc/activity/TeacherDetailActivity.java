/*
 * Shows one teacher's profile screen for the uid and name passed in the intent extras. onCreate
 * builds the views, then starts two background tasks in parallel. GetUserinfo loads the profile,
 * saves the teacher as a local contact, and fills the header, medals, photo pager and signature.
 * GetEvaluateList loads comments in pages of PAGE_SIZE: a refresh replaces the list, and each
 * pull-up appends the next page with repeated evids dropped. The voice intro is played through
 * MediaplayerManager, whose messages reach iHandler, which moves the progress ring and counts the
 * time label down.
 */
package com.calviren.dc.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.ContactItem;
import com.calviren.dc.beans.MedalInfo;
import com.calviren.dc.beans.MineInfo;
import com.calviren.dc.beans.TeacherComment;
import com.calviren.dc.beans.TeacherInfo;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.emus.DataLoadDirection;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.utils.demo.MediaplayerManager;
import com.calviren.dc.utils.demo.MediaplayerManager.PlayerListener;
import com.calviren.dc.utils.yuyin.MediaplayerTask;
import com.calviren.dc.widget.CircleImageView;
import com.calviren.dc.widget.FlowLayout;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.RoundProgressBar;
import com.calviren.dc.widget.pullrefresh.PullToRefreshBase;
import com.calviren.dc.widget.pullrefresh.PullToRefreshBase.Mode;
import com.calviren.dc.widget.pullrefresh.PullToRefreshBase.OnRefreshListener2;
import com.calviren.dc.widget.pullrefresh.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Implements OnClickListener for the ask button and PlayerListener so the media manager can report
 * when playback starts.
 */
@SuppressLint("SimpleDateFormat")
public class TeacherDetailActivity extends ExActivity implements OnClickListener,PlayerListener {
	private LinearLayout llHeader;
	/**
	 * Null until GetUserinfo succeeds; then holds the basic profile with the teacher data
	 * attached, and is read by the handler and by the ask click.
	 */
	private MineInfo mineInfo;
	/**
	 * Both come from the intent extras; uid keys both API calls and hides the ask button on the
	 * viewer's own profile.
	 */
	private String uid, name;
	private TextView tvTitle;
	private CircleImageView ivHead;
	private ImageView ivOperator;
	private TextView tvTime;
	private TextView tvStudentNum, tvScore, tvLV, tvTeachTime,
			tvDegree, tvExpert, tvSignature, tvSignatureName,tvTeachDirection, tvEmail,tvArea;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private DisplayImageOptions options, options2;
	private ImageLoader imageLoader;
	/**
	 * Pager pages: index 0 is always the view from getFirstPage, followed by one ImageView per
	 * photo, so the page count is photos plus one.
	 */
	private List<View> pageview;
	private List<MedalInfo> photoList;
	private RatingBar rb_score;
	private FlowLayout flowLayout;
	private ViewPager viewPager;
	private LinearLayout llCircleList, llCommentList, llSignature;
	/**
	 * PLAY_TIME and PLAY_END are message codes the handler sends to itself; they must stay
	 * distinct from the other what values it switches on.
	 */
	private static final int PLAY_TIME = 273;
	private static final int PLAY_END = 274;
	private MediaplayerManager manager;
	/**
	 * Only picks the play or stop icon; the same play task is queued on every tap whichever way it
	 * is set.
	 */
	private boolean isPlaying = false;
	private RoundProgressBar roundProgressBar;
	private RelativeLayout relOper;
	/**
	 * The comments currently shown; a refresh replaces it, a load-more appends to it, and its
	 * evids are used to drop repeats from later pages.
	 */
	private List<TeacherComment> comments = new ArrayList<TeacherComment>();
	private static final int PAGE_SIZE = 10;
	/**
	 * Last comment page loaded by this screen.
	 */
	private int PAGE_INDEX = 0;
	/**
	 * Written by GetEvaluateList in the background and read on the UI thread to choose whether
	 * pull-up stays enabled.
	 */
	private boolean canLoadMore = false;
	/**
	 * The first comment load starts from onCreate without a pull gesture, so there is no refresh
	 * animation to complete for it.
	 */
	private boolean isFirst = true;
	private Database db;
	/**
	 * The order matters: the handler must exist before playback can post to it, and initData must
	 * fill uid, name and pageview before setupView reads them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_detail);
		addMessageHandler();
		initData();
		setupView();
		// The two tasks run on the thread pool, so their results can arrive in either order; each
		// one touches only its own views.
		new GetUserinfo(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new GetEvaluateList(this).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, DataLoadDirection.Refresh,PAGE_INDEX);
	}

	//讲师详情用户信息
	class GetUserinfo extends
			LoadingDialog<Void, AllResponse> {

		public GetUserinfo(Context activity) {
			super(activity, false, true);
		}

		@Override
		public AllResponse doInBackground(Void... params) {
			// A code of 1 is treated as success everywhere in this class.
			AllResponse allResponse = GetApi.getMineInfo(uid, "1");
			if (allResponse != null && allResponse.getCode() == 1) {
				MineInfo mindate = allResponse.getEData(MineInfo.class);
				if (mindate != null && mindate.getBasicdata() != null) {
					// The teacher data is attached to the basic record so the rest of the screen
					// reads everything from the single mineInfo object.
					mineInfo = mindate.getBasicdata();
					mineInfo.setTeacherdata(mindate
							.getTeacherdata());
					// Saves the teacher as a contact with type "1", built from the same fields the
					// ask click puts in its bundle.
					ContactItem contactItem = new ContactItem();
					contactItem.setUid(mineInfo.getUid());
					contactItem.setHeadpicpath(mineInfo.getHeadpicpath());
					contactItem.setNickname(mineInfo.getNickname());
					contactItem.setType("1");
					db.addContact(contactItem);
				}
			}

			return allResponse;
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			// The null check covers a success code whose payload could not be read.
			if (result.getCode() == 1 && mineInfo != null) {
				MobclickAgent.onEvent(TeacherDetailActivity.this,
						"TeacherDetail");
				final TeacherInfo teacherInfo = mineInfo.getTeacherdata();
				if (teacherInfo != null) {
					// A zero or negative student count is shown as 0.
					if (teacherInfo.getStudentsnum() > 0) {
						tvStudentNum
								.setText(getString(R.string.calviren49,
										teacherInfo.getStudentsnum()));
					} else {
						tvStudentNum.setText(getString(R.string.calviren49, 0));
					}
					if (teacherInfo.getEvaluateavgscore() > 0) {
						// The rating uses the rounded text, so the bar and the label agree. For
						// example, 4.26 shows "4.3" and rates 4.3. The text keeps a decimal point
						// in every locale, so it parses back.
						DecimalFormat format = new DecimalFormat("#0.0", new DecimalFormatSymbols(Locale.US));
						String buf = format.format(teacherInfo.getEvaluateavgscore());
						tvScore.setText(buf);
						rb_score.setRating(Float.parseFloat(buf));
					} else {
						tvScore.setText("0.0");
						rb_score.setRating(0);
					}

					if (teacherInfo.getSeniority() > 0) {
						tvTeachTime.setText(teacherInfo.getSeniority() + "");
					} else {
						tvTeachTime.setText("0");
					}
					if (!TextUtils.isEmpty(teacherInfo
							.getEducationalbackground())) {
						tvDegree.setText(teacherInfo.getEducationalbackground());
					} else {
						tvDegree.setText("");
					}
					// Joins the specialities with commas and no trailing comma, e.g. ["a","b","c"]
					// gives "a,b,c".
					if (teacherInfo.getSpelist() != null && teacherInfo.getSpelist().size() != 0) {
						String shanchang = "";
						for(int i=0;i<teacherInfo.getSpelist().size();i++){
							if(i == teacherInfo.getSpelist().size()-1){
								shanchang = shanchang+teacherInfo.getSpelist().get(i);
							}else{
								shanchang = shanchang + teacherInfo.getSpelist().get(i)+",";
							}
						}
						tvExpert.setText(shanchang);
					} else {
						tvExpert.setText("");
					}
					// The voice control appears only when there is both a positive duration and a
					// voice address.
					if(teacherInfo.getVoiceduration() > 0 &&!TextUtils.isEmpty(teacherInfo.getVoiceintroduce())) {
						ivOperator.setVisibility(View.VISIBLE);
						tvTime.setVisibility(View.VISIBLE);
						// Duration in seconds as mm:ss, e.g. 125 gives "02:05".
						tvTime.setText(String.format("%1$02d:%2$02d", teacherInfo.getVoiceduration() / 60, teacherInfo.getVoiceduration() % 60));
						relOper.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The manager is created lazily, and onPause sets it back to null,
								// so the first tap after a pause creates a new one and registers
								// the listener again.
								if(manager == null) {
									manager = MediaplayerManager.getInstance(TeacherDetailActivity.this, iHandler);
									manager.setPlayListener(TeacherDetailActivity.this);
								}
								if(isPlaying) {
									ivOperator.setImageResource(R.drawable.detail_play);
									isPlaying = false;
								}else {
									ivOperator.setImageResource(R.drawable.detail_stop);
									isPlaying = true;
								}
								manager.addPlayTask(new MediaplayerTask(relOper, teacherInfo.getVoiceintroduce(), 0, 4));
							}
						});
					}else {
						ivOperator.setVisibility(View.GONE);
						tvTime.setVisibility(View.GONE);
					}
					if (!TextUtils.isEmpty(teacherInfo.getMajor())) {
						// The stored major is a code that UiCommon maps to a subject whose name is
						// shown.
						tvTeachDirection.setText(UiCommon.INSTANCE.getSubject(
								teacherInfo.getMajor()).getName());
					} else {
						tvTeachDirection.setText("");
					}
					
					// Each medal becomes one inflated row appended to the flow layout; the layout
					// is not cleared first.
					if (teacherInfo.getMedallist() != null) {
						List<MedalInfo> medalInfos = teacherInfo
								.getEMedallist(MedalInfo.class);
						if (medalInfos != null) {
							for (MedalInfo medalInfo : medalInfos) {
								View view = LayoutInflater.from(
										TeacherDetailActivity.this).inflate(
										R.layout.credentials_item, null);
								ImageView ivCredentials = (ImageView) view
										.findViewById(R.id.ivCredentials);
								TextView tvCredentials = (TextView) view
										.findViewById(R.id.tvCredentials);
								if (!TextUtils.isEmpty(medalInfo
										.getCredentials())) {
									imageLoader.displayImage(
											medalInfo.getCredentials(),
											ivCredentials, options2);
								} else {
									ivCredentials.setImageBitmap(null);
								}
								if (!TextUtils.isEmpty(medalInfo.getTitle())) {
									tvCredentials.setText(medalInfo.getTitle());
								} else {
									tvCredentials.setText("");
								}
								flowLayout.addView(view);
							}
						}
					}
					// 获取图片列表
					if (teacherInfo.getPhtlist() != null) {
						photoList = teacherInfo.getEPhtlist(MedalInfo.class);
						if (photoList != null && photoList.size() > 0) {
							int j;
							for (j = 0; j < photoList.size(); j++) {
								ImageView ivImage = new ImageView(
										TeacherDetailActivity.this);
								ivImage.setLayoutParams(new LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.MATCH_PARENT));
								ivImage.setScaleType(ScaleType.FIT_XY);
								if (!TextUtils.isEmpty(photoList.get(j)
										.getCredentials())) {
									imageLoader.displayImage(photoList.get(j)
											.getCredentials(), ivImage,
											options2);
								} else {
									ivImage.setImageResource(R.drawable.default500_200);
								}
								pageview.add(ivImage);
							}
							// One dot per page, so photos plus one, e.g. 3 photos give 4 dots
							// tagged key0 to key3; the tags let onPageSelected find them again.
							for (j = 0; j < photoList.size() + 1; j++) {
								ImageView ivCircle = new ImageView(
										TeacherDetailActivity.this);
								ivCircle.setTag(new StringBuilder().append("key")
										.append(j).toString());
								int length = UiCommon.INSTANCE
										.convertDip2Pixel(8);
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
										length, length);
								params.setMargins(0, 0, length, 0);
								ivCircle.setLayoutParams(params);
								// index is the page last selected, 0 before any swipe, so the
								// matching dot starts as the current one.
								if (index == j) {
									ivCircle.setImageResource(R.drawable.dot_cur);
								} else {
									ivCircle.setImageResource(R.drawable.dot);
								}
								llCircleList.addView(ivCircle);
							}

							viewPager.setCurrentItem(0);
							// Needed so the adapter's count picks up the pages just added to
							// pageview.
							mPagerAdapter.notifyDataSetChanged();
						} else {
							// With an empty photo list only the first page exists, so the dot row
							// is hidden.
							llCircleList.setVisibility(View.GONE);
						}
					}
					if (!TextUtils.isEmpty(teacherInfo.getRemark())) {
						tvSignature.setText(teacherInfo.getRemark());
						// The signature is credited to the teacher's nickname after a dash.
						tvSignatureName.setText("——" + mineInfo.getNickname());
					} else {
						tvSignature.setText("");
						tvSignatureName.setText("");
					}
				}
				
				// A missing level shows as "Lv.1".
				if (!TextUtils.isEmpty(mineInfo.getLevel())) {
					tvLV.setText("Lv." + mineInfo.getLevel());
				} else {
					tvLV.setText("Lv.1");
				}
				if (!TextUtils.isEmpty(mineInfo.getEmail())) {
					tvEmail.setText(mineInfo.getEmail());
				} else {
					tvEmail.setText("");
				}
				if(!TextUtils.isEmpty(mineInfo.getNationality())) {
					// The nationality is stored as a code that UiCommon maps to a displayed name.
					tvArea.setText(UiCommon.INSTANCE.getNationality(mineInfo.getNationality()).getName());
				}else {
					tvArea.setText("");
				}
				if (mineInfo != null)
					imageLoader.displayImage(mineInfo.getHeadpicpath(),
							ivHead, options);
				else
					ivHead.setImageResource(R.drawable.default130_130);
			}
		}
	}

	/**
	 * Current pager page, shared by onPageSelected and the dot building in GetUserinfo.
	 */
	private int index;

	/**
	 * Reads the extras and prepares the page list, image loader, database and image options before
	 * setupView runs.
	 */
	private void initData() {
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			uid = bundle.getString("uid");
			name = bundle.getString("name");
		}
		pageview = new ArrayList<View>();
		imageLoader = ImageLoader.getInstance();
		db = new DatabaseImpl(this);
		// Avatar options: default130_130 shows while loading, for an empty address and on failure,
		// and images are cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default130_130) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.default130_130) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.default130_130) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
				.bitmapConfig(Bitmap.Config.RGB_565).build(); // 建立

		// Options for medals and photos: same caching, but no placeholder images.
		options2 = new DisplayImageOptions.Builder()
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
				.bitmapConfig(Bitmap.Config.RGB_565).build(); // 建立
	}

	/**
	 * Finds the views, sets the title from the extras, wires pull-to-load and the pager, and
	 * decides whether the ask button is shown.
	 */
	private void setupView() {
		llHeader = (LinearLayout) findViewById(R.id.llHeader);

		ImageView ivLeft = (ImageView) findViewById(R.id.btnLeft);
		ivLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText(name);

		tvStudentNum = (TextView) findViewById(R.id.tvStudentNum);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		llCircleList = (LinearLayout) findViewById(R.id.llCircleList);

		tvScore = (TextView) findViewById(R.id.tvScore);
		rb_score = (RatingBar) findViewById(R.id.rb_score);
		tvLV = (TextView) findViewById(R.id.tvLV);
		tvTeachTime = (TextView) findViewById(R.id.tvTeachTime);
		tvTeachDirection = (TextView) findViewById(R.id.tvTeachDirection);
		tvDegree = (TextView) findViewById(R.id.tvDegree);
		flowLayout = (FlowLayout) findViewById(R.id.flowLayout);
		tvExpert = (TextView) findViewById(R.id.tvExpert);
		tvSignature = (TextView) findViewById(R.id.tvSignature);
		tvSignatureName = (TextView) findViewById(R.id.tvSignatureName);
		tvEmail = (TextView) findViewById(R.id.tvEmail);
		tvArea = (TextView) findViewById(R.id.tvArea);
		llCommentList = (LinearLayout) findViewById(R.id.llCommentList);
		llSignature = (LinearLayout) findViewById(R.id.llSignature);
		TextView tvAsk = (TextView) findViewById(R.id.tvAsk);
		tvAsk.getPaint().setFakeBoldText(true);
		// Hides the ask button when uid matches, ignoring case, either the signed-in user or the
		// stored own profile.
		if (UiCommon.user!=null
				&& uid.equalsIgnoreCase(UiCommon.user.getUid())) {
			tvAsk.setVisibility(View.GONE);
		} else if (UiCommon.mineInfo!=null
				&& uid.equalsIgnoreCase(UiCommon.mineInfo.getUid())) {
			tvAsk.setVisibility(View.GONE);
		} else {
			tvAsk.setVisibility(View.VISIBLE);
		}
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView.getLoadingLayoutProxy().setPullLabel(
				this.getString(R.string.pullup_to_load));
		mPullRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel(
				this.getString(R.string.pullable_loading));
		mPullRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel(
				this.getString(R.string.release_to_load));
		// Only pull-up is enabled; it loads more comments, and the pull-down callback does
		// nothing.
		mPullRefreshScrollView.setMode(Mode.PULL_FROM_END);

		mPullRefreshScrollView
				.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Passes the last loaded page; the task adds one, so after the first
						// refresh (PAGE_INDEX 0) this asks for page 1, rows 10 to 20.
						new GetEvaluateList(TeacherDetailActivity.this)
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR, DataLoadDirection.LoadMore,
										PAGE_INDEX);

					}
				});
		mPullRefreshScrollView
				.setScrollViewListener(new ScrollViewListener() {
					@Override
					public void onScrollChanged(int x, int y, int oldx, int oldy) {
					}
				});
		// The first page is added before the adapter is attached, so the pager starts with exactly
		// one page.
		pageview.add(getFirstPage());
		viewPager.setAdapter(mPagerAdapter);
		viewPager.setCurrentItem(0);

		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// index is stored before the early return, so dots built later by GetUserinfo mark
				// the page that is already showing.
				index = arg0;
				if (photoList == null || photoList.size() <= 0)
					return;
				// Each dot is found by its tag and set to current or plain.
				for (int i = 0; i < photoList.size() + 1; i++) {
					ImageView ivCircle = (ImageView) llCircleList
							.findViewWithTag("key" + i);
					if (index == i)
						ivCircle.setImageResource(R.drawable.dot_cur);
					else
						ivCircle.setImageResource(R.drawable.dot);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		tvAsk.setOnClickListener(this);
	}


	/**
	 * Serves the views held in pageview; instantiateItem returns the view itself, which is why
	 * isViewFromObject compares identity.
	 */
	PagerAdapter mPagerAdapter = new PagerAdapter() {

		@Override
		public int getCount() {
			return pageview.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		// Removes the view from the pager but keeps it in pageview so it can be added again.
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageview.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageview.get(position));
			return pageview.get(position);
		}
	};

	/**
	 * 获取默认第一页
	 */
	private View getFirstPage() {
		View view = LayoutInflater.from(this).inflate(R.layout.teacher_first_page, null);
		ivHead = (CircleImageView) view.findViewById(R.id.ivHead);
		ivOperator = (ImageView) view.findViewById(R.id.ivOperator);
		tvTime = (TextView) view.findViewById(R.id.tvTime);
		roundProgressBar = (RoundProgressBar) view.findViewById(R.id.roundProgressBar);
		relOper = (RelativeLayout) view.findViewById(R.id.relOper);
		return view;
	}

	/**
	 * 讲师评价
	 */
	private View getTeacherComment(TeacherComment teacherComment,
			boolean isFirst) {
		View view = LayoutInflater.from(this)
				.inflate(R.layout.teacher_comment_item, null);
		CircleImageView ivHead = (CircleImageView) view
				.findViewById(R.id.ivHead);
		TextView tvName = (TextView) view.findViewById(R.id.tvName);
		TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
		TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
		if (!TextUtils.isEmpty(teacherComment.getHeadpicpath()))
			imageLoader.displayImage(teacherComment.getHeadpicpath(), ivHead,
					options);
		else
			ivHead.setImageResource(R.drawable.default130_130);
		if (!TextUtils.isEmpty(teacherComment.getNickname())) {
			tvName.setText(teacherComment.getNickname());
		} else {
			tvName.setText("");
		}
		if (!TextUtils.isEmpty(teacherComment.getEvaluatetime())) {
			tvTime.setText(UiCommon.INSTANCE.getDateString(teacherComment.getEvaluatetime()));
		} else {
			tvTime.setText("");
		}
		if (!TextUtils.isEmpty(teacherComment.getRemark())) {
			tvContent.setText(StringEscapeUtils.unescapeJava(teacherComment
					.getRemark()));
		} else {
			tvContent.setText("");
		}
		if (isFirst) {
			view.setBackgroundResource(R.drawable.comment_bg);
		} else {
			view.setBackgroundResource(R.drawable.rectangle_z3_2);
		}
		return view;
	}


	/**
	 * Loads one page of comments; params[0] is the load direction and params[1] is the last loaded
	 * page.
	 */
	class GetEvaluateList extends
			LoadingDialog<Integer, AllResponse> {
		private int operation;
		private int page;
		private List<TeacherComment> tempTeacherComments;
		public GetEvaluateList(Context activity) {
			super(activity, false, true);
		}

		@Override
		public AllResponse doInBackground(Integer... params) {
			operation = params[0];
			page = params[1];
			// A refresh always starts at page 0; a load-more asks for the page after the one
			// passed in.
			if (operation == DataLoadDirection.Refresh) {
				page = 0;
			} else {
				page++;
			}
			// Start and end rows of the page, e.g. page 2 gives rows 20 to 30.
			int sindex = page * PAGE_SIZE;
			int eindex = (page + 1) * PAGE_SIZE;
			AllResponse allResponse = GetApi.getEvaluateList(uid, sindex, eindex);
			if (allResponse != null && allResponse.getCode() == 1) {
				TeacherComment tempTeacherComment = allResponse.getEData(TeacherComment.class);
				if (tempTeacherComment != null) {
					tempTeacherComments = tempTeacherComment.getEList(TeacherComment.class);
					if (tempTeacherComments != null) {
						int count = tempTeacherComments.size();
						if (operation == DataLoadDirection.Refresh) {
							comments.clear();
							if (tempTeacherComments.size() > 0
									&& (tempTeacherComments.size() % PAGE_SIZE == 0)) {
								canLoadMore = true;
							} else {
								canLoadMore = false;
							}
						} else {
							// Walks backwards so remove(i) cannot shift entries not yet checked; a
							// new comment is dropped when its evid equals, ignoring case, one
							// already shown.
							for(int i =tempTeacherComments.size()-1;i>=0;i--){
								for(int j =0;j<comments.size();j++){
									if(tempTeacherComments.get(i).getEvid().equalsIgnoreCase(comments.get(j).getEvid())){
										tempTeacherComments.remove(i);
										break;
									}
								}
							}
						}
						// Recomputed on the count the server sent, before duplicates are removed,
						// so a full page with one duplicate keeps load-more on.
						if (count > 0
								&& (count % PAGE_SIZE == 0)) {
							canLoadMore = true;
						} else {
							canLoadMore = false;
						}
					}
				}
				// The page index moves only on success, so a failed load-more asks for the same
				// page next time.
				PAGE_INDEX = page;
			}
			return allResponse;
		}

		@Override
		public void onPostExecute(AllResponse result) {
			super.onPostExecute(result);
			if(!isFirst){
				if (operation == DataLoadDirection.Refresh) {
					mPullRefreshScrollView.onRefreshComplete();
				} else {
					mPullRefreshScrollView.onRefreshComplete();
				}
			}else {
				isFirst = false;
			}
		}
		@Override
		public void doStuffWithResult(AllResponse result) {
			// A failed or unreadable load changes nothing on screen.
			if (result.getCode() == 1 && tempTeacherComments != null) {
				if (operation == DataLoadDirection.Refresh) {
					// A refresh adopts the new list and rebuilds every row, with the first row
					// given the distinct background.
					comments = tempTeacherComments;
					llCommentList.removeAllViews();
					for (int i = 0; i < comments.size(); i++) {
						if (i == 0) {
							llCommentList.addView(getTeacherComment(comments.get(i),true));
						} else {
							llCommentList.addView(getTeacherComment(comments.get(i),false));
						}
					}
				} else {
					// A load-more adds rows only for the comments that survived the evid check,
					// all with the plain background.
					comments.addAll(tempTeacherComments);
					for (int i = 0; i < tempTeacherComments.size(); i++) {
						llCommentList.addView(getTeacherComment(tempTeacherComments.get(i), false));
					}
				}
				// A full page keeps pull-up on and a short page turns it off, e.g. 10 rows keep it
				// on and 7 disable it.
				if (canLoadMore) {
					mPullRefreshScrollView.setMode(Mode.PULL_FROM_END);
				} else {
					mPullRefreshScrollView.setMode(Mode.DISABLED);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = null;
		switch (v.getId()) {
		case R.id.tvAsk:
			if (UiCommon.user == null) {
				bundle = new Bundle();
				bundle.putInt("type", 1);
				UiCommon.INSTANCE.showActivity(2, bundle);
				overridePendingTransition(R.anim.slide_in_from_bottom,
						R.anim.slide_out_up);
			} else {
				if(mineInfo != null) {
					ContactItem contactItem = new ContactItem();
					contactItem.setUid(mineInfo.getUid());
					contactItem.setHeadpicpath(mineInfo.getHeadpicpath());
					contactItem.setNickname(mineInfo.getNickname());
					contactItem.setType("1");
					bundle = new Bundle();
					bundle.putSerializable("contact", contactItem);
					UiCommon.INSTANCE.showActivity(27, bundle);
				}
			}
			break;
		}
	}

	/**
	 * 语音播放结束
	 */
	private void voicecompletion() {
		roundProgressBar.setProgress(0);
		ivOperator.setImageResource(R.drawable.detail_play); 
		isPlaying = false;
	}
	
	/**
	 * 设置语音播放进度
	 */
	private void setProgress() {
		int max = manager.getTotalLength();
		roundProgressBar.setMax(max);
	}
	
	@SuppressWarnings("incomplete-switch")
	@SuppressLint("HandlerLeak")
	private void addMessageHandler() {
		// 1365 ticks read the manager's progress and post PLAY_TIME with it divided by 1000, e.g.
		// 30000 gives 30. PLAY_TIME shows the voice duration minus that, so 95 becomes "01:05".
		// 1638 resets playback, and PLAY_END shows the full duration again.
		this.iHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages come only after the voice listener was set, which happens only once
				// mineInfo has loaded.
				TeacherInfo teacherInfo = mineInfo.getTeacherdata();
				int totaltime = teacherInfo.getVoiceduration();
				switch (msg.what) {
				case 1365:
					// Only messages whose object is a RelativeLayout, like the relOper view passed
					// in the play task, are handled here.
					if(msg.obj instanceof RelativeLayout){
						int progress = manager.getProgress();
						roundProgressBar.setProgress(progress);
						Message message = new Message();
						message.what = PLAY_TIME;
						message.arg1 = progress/1000;
						iHandler.sendMessage(message);
					}
					break;
				case 1638:
					if(msg.obj instanceof RelativeLayout){
						Log.e("demouser", "WAVE_CHANGED  PLAY_END");
						voicecompletion();
						iHandler.sendEmptyMessage(PLAY_END);
					}
					break;
				case PLAY_TIME:
					totaltime = totaltime - msg.arg1;
					int minute2 = totaltime / 60;
					int sec2 = totaltime % 60;
					tvTime.setText(String.format("%1$02d:%2$02d", minute2, sec2));
					break;
				case PLAY_END:
					int minute3 = totaltime / 60;
					int sec3 = totaltime % 60;
					tvTime.setText(String.format("%1$02d:%2$02d", minute3, sec3));
					break;
				}
			}
		};
	}
	
	@Override
	public void play(MediaplayerTask tast) {
		setProgress();
	}

	@Override
	public void stop(MediaplayerTask tast) {
	}

	@Override
	public void completion(MediaplayerTask tast) {
		
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		if(manager != null){
			manager.stop();
			manager = null;
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	   // Releases the shared player instance when the screen is destroyed.
	   MediaplayerManager.getInstance(this).destory();
	}

	/**
	 * The callback type passed to setScrollViewListener; the listener set in setupView ignores
	 * scroll changes.
	 */
	public interface ScrollViewListener {
		void onScrollChanged(int x, int y, int oldx, int oldy);
	}
}
