package com.calviren.dc.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AdvertInfo;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.ESquare;
import com.calviren.dc.beans.NewComment;
import com.calviren.dc.beans.Square;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.utils.SharedPreferencesUtils;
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
import java.util.Timer;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * 首页
 * 
 */
public class SquareActivity extends ExActivity {

	private LinearLayout llCircleList;
	private MyViewPager viewPager;

	private Timer advertTimer;

	private List<AdvertInfo> advertInfos = new ArrayList<AdvertInfo>();

	private int index;

	private PullToRefreshScrollView mPullRefreshScrollView;
	private LinearLayout llSquares;

	private DisplayImageOptions options;
	private DisplayImageOptions options2;

	private ImageLoader imageLoader;

	private boolean isSuccess = false;
	private boolean isFirst = true;
	private LinearLayout llLastComment;
	private TextView tvLastComment;
	private SharedPreferencesUtils utils;
	private RelativeLayout relAdvert;
	private List<Square> squares;
	private Timer timer;

	private Database db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.square);
		initData();
		setupView();
		addMessageHandler();

		new GetDBThemeListTask(SquareActivity.this).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

		new GetAdvertInfoTask(SquareActivity.this).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		Log.d("GetuiSdkDemo", "initializing sdk...");
	}

	private void initData() {
		utils = new SharedPreferencesUtils(this);
		db = new DatabaseImpl(this);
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
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	private void setupView() {
		ImageView btnRight = (ImageView) findViewById(R.id.btnRight);
		btnRight.setImageResource(R.drawable.icon_my);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiCommon.INSTANCE.showActivity(10, null);
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.calviren17);

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView.getLoadingLayoutProxy().setPullLabel(
				getString(R.string.xlistview_header_hint_normal));
		mPullRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel(
				getString(R.string.xlistview_header_hint_loading));
		mPullRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel(
				getString(R.string.xlistview_header_hint_ready));
		mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						new GetThemeListTask(SquareActivity.this)
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					}
				});

		llLastComment = (LinearLayout) findViewById(R.id.llLastComment);
		tvLastComment = (TextView) findViewById(R.id.tvLastComment);

		relAdvert = (RelativeLayout) findViewById(R.id.relAdvert);
		viewPager = (MyViewPager) findViewById(R.id.viewPager);
		llCircleList = (LinearLayout) findViewById(R.id.llCircleList);

		llSquares = (LinearLayout) findViewById(R.id.llSquares);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				index = position % advertInfos.size();
				if (advertInfos.size() > 1) {
					for (int j = 0; j < advertInfos.size(); j++) {
						ImageView ivCircle = (ImageView) llCircleList
								.findViewWithTag("key" + j);
						if (index == j) {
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
		if (advertInfos.size() > 1) {
			for (int j = 0; j < advertInfos.size(); j++) {
				ImageView ivCircle = new ImageView(this);
				ivCircle.setTag("key" + j);
				int length = UiCommon.INSTANCE.convertDip2Pixel(8);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						length, length);
				params.setMargins(0, 0, length, 0);
				ivCircle.setLayoutParams(params);
				if (index == j) {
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

	/**
	 * 获取广告列表
	 */
	class GetAdvertInfoTask extends LoadingDialog<Void, AllResponse> {

		public GetAdvertInfoTask(Context activity) {
			super(activity, false, true);
		}

		@Override
		public AllResponse doInBackground(Void... params) {
			return GetApi.getAdvertInfo();
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			if (result.getCode() == 1) {
				AdvertInfo advertInfo = result
						.getEData(AdvertInfo.class);
				if (advertInfo != null) {
					advertInfos = advertInfo.getEList(AdvertInfo.class);
					if (advertInfos != null && advertInfos.size() > 0) {
						relAdvert.setVisibility(View.VISIBLE);
						initImageList();
					} else {
						relAdvert.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * 获取DB传闻列表
	 */
	class GetDBThemeListTask extends LoadingDialog<Void, Boolean> {

		public GetDBThemeListTask(Context activity) {
			super(activity, false, true);
		}

		@Override
		public Boolean doInBackground(Void... params) {
			squares = db.getSquareList();
			return true;
		}

		@Override
		public void doStuffWithResult(Boolean result) {
			if (result) {
				llSquares.removeAllViews();
				for (Square square : squares) {
					View view = addSquareView(square);
					llSquares.addView(view);
				}
				new GetThemeListTask(SquareActivity.this).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		}
	}

	/**
	 * 获取传闻列表
	 */
	class GetThemeListTask extends LoadingDialog<Void, AllResponse> {
		private NewComment newComment;

		public GetThemeListTask(Context activity) {
			super(activity, false, true);
		}

		@Override
		public AllResponse doInBackground(Void... params) {
			AllResponse allResponse = GetApi.getThemeList();
			if (allResponse != null && allResponse.getCode() == 1) {
				ESquare eSquare = allResponse
						.getEData(ESquare.class);
				if (squares == null || squares.size() == 0) {
					squares = eSquare.getEList(Square.class);
					for (Square square : squares) {
						square.setCurrentcount(square.getTodaycount());
					}
				} else {
					List<Square> tempSquares = eSquare.getEList(Square.class);
					for (Square tempSquare : tempSquares) {
						for (Square square : squares) {
							if (tempSquare.getThemeid().equalsIgnoreCase(
									square.getThemeid())) {
								if (!tempSquare.getTodaycount()
										.equalsIgnoreCase(
												square.getTodaycount())) {
									int currentCount = Integer
											.parseInt(tempSquare.getTodaycount())
											- Integer.parseInt(square
													.getTodaycount());
									if (currentCount < 0) {
										currentCount = 0;
									}
									tempSquare.setCurrentcount(String
											.valueOf(Integer.parseInt(square
													.getCurrentcount())
													+ currentCount));
								} else {
									tempSquare.setCurrentcount(String
											.valueOf(square.getCurrentcount()));
								}
								break;
							}
						}
					}
					squares = tempSquares;
				}
				db.addSquareList(squares);
				newComment = eSquare.getNewdata();
			}
			return allResponse;
		}

		@Override
		public void onPostExecute(AllResponse result) {
			super.onPostExecute(result);
			if (isFirst) {
				isFirst = false;
			} else {
				mPullRefreshScrollView.onRefreshComplete();
			}
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			if (result.getCode() == 1) {
				llSquares.removeAllViews();
				for (Square square : squares) {
					View view = addSquareView(square);
					llSquares.addView(view);
				}
				if ((TextUtils.isEmpty(utils.getNEW_COMMENT_ID()) && !TextUtils
						.isEmpty(newComment.getTopicid()))
						|| (!TextUtils.isEmpty(utils.getNEW_COMMENT_ID()) && !utils
								.getNEW_COMMENT_ID().equalsIgnoreCase(
										newComment.getTopicid()))) {
					llLastComment.setVisibility(View.VISIBLE);
					tvLastComment.setText(StringEscapeUtils.unescapeJava(getString(R.string.calviren29,
							newComment.getTitle())));
					llLastComment.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							utils.setNEW_COMMENT_ID(newComment.getTopicid());
							utils.setNEW_COMMENT_NAME(newComment.getTitle());
							Bundle bundle = new Bundle();
							bundle.putString("topicid", newComment.getTopicid());
							bundle.putString("userid", newComment.getUserid());
							UiCommon.INSTANCE.showActivity(18, bundle);
							llLastComment.setVisibility(View.GONE);
						}
					});
				} else {
					llLastComment.setVisibility(View.GONE);
				}
			}
		}
	}

	public View addSquareView(final Square square) {
		View view = LayoutInflater.from(this).inflate(R.layout.square_item,
				null);
		CircleImageView ivHead = (CircleImageView) view
				.findViewById(R.id.ivHead);
		TextView tvNum = (TextView) view.findViewById(R.id.tvNum);
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		TextView tvContent = (TextView) view.findViewById(R.id.tvContent);

		if (!TextUtils.isEmpty(square.getImage())) {
			imageLoader.displayImage(square.getImage(), ivHead, options);
		} else {
			ivHead.setImageResource(R.drawable.icon_head_default);
		}
		int currentCount = Integer.parseInt(square.getCurrentcount());
		if (currentCount != 0 && currentCount < 100) {
			tvNum.setText(square.getCurrentcount());
			tvNum.setVisibility(View.VISIBLE);
		} else if (currentCount >= 100) {
			tvNum.setText("99+");
			tvNum.setVisibility(View.VISIBLE);
		} else {
			tvNum.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(square.getTitle())) {
			tvTitle.setText(square.getTitle());
		} else {
			tvTitle.setText("");
		}

		if (!TextUtils.isEmpty(square.getDescription())) {
			tvContent.setText(square.getDescription());
		} else {
			tvContent.setText("");
		}
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				square.setCurrentcount("0");
				Bundle bundle = new Bundle();
				bundle.putString("themeid", square.getThemeid());
				bundle.putString("themename", square.getTitle());
				bundle.putInt("type", Integer.parseInt(square.getType()));
				UiCommon.INSTANCE.showActivity(14, bundle);
			}
		});
		return view;
	}

	private void addMessageHandler() {
		iHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
					break;
				default:
					break;
				}

				return false;
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (advertTimer != null) {
			advertTimer.cancel();
		}
	}
}
