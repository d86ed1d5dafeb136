package com.calviren.dc.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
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
import com.calviren.dc.widget.pullrefresh.PullToRefreshBase.Mode;
import com.calviren.dc.widget.pullrefresh.PullToRefreshBase.OnRefreshListener;
import com.calviren.dc.widget.pullrefresh.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.commons.lang3.StringEscapeUtils;

public class SquareFragment extends Fragment implements OnClickListener{
	private View rootView;
	private Activity activity;
	private List<Square> squares;
	private PopupWindow popupWindow;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private boolean isSuccess = false;
	private LinearLayout llLastComment;
	private TextView tvLastComment;
	private SharedPreferencesUtils utils;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private MyViewPager viewPager;
	private LinearLayout llCircleList;
	private int index;
	private boolean isFirst = true;
	private RelativeLayout relAdvert;
	private Database db;
	private List<AdvertInfo> advertInfos = new ArrayList<AdvertInfo>();
	private DisplayImageOptions options2;
	private Timer timer,advertTimer;
	private LinearLayout llSquares;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.square, container, false);
			// init data
			initData();
			// init view
			setupView(rootView);
			new GetDBThemeListTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			new GetAdvertInfoTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// 缓存的rootView需要判断是否已经被加过parent，
		// 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	private void initData() {
		utils = new SharedPreferencesUtils(activity);
		db = new DatabaseImpl(activity);
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.icon_head_default)
				.showImageForEmptyUri(R.drawable.icon_head_default)
				.showImageOnFail(R.drawable.icon_head_default)
				.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		options2 = new DisplayImageOptions.Builder().showStubImage(R.drawable.default640_180)
				.showImageForEmptyUri(R.drawable.default640_180)
				.showImageOnFail(R.drawable.default640_180)
				.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
	}

	private void setupView(View view) {
		ImageView btnRight = (ImageView) view.findViewById(R.id.btnRight);
		btnRight.setImageResource(R.drawable.btn_mone_point);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopupWindow(v);
			}
		});
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.calviren17);
		mPullRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView.getLoadingLayoutProxy().setPullLabel(getString(R.string.xlistview_header_hint_normal));
		mPullRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.xlistview_header_hint_loading));
		mPullRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.xlistview_header_hint_ready));
		mPullRefreshScrollView.setMode(Mode.PULL_FROM_START);
		mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				new GetThemeListTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		llLastComment = (LinearLayout) view.findViewById(R.id.llLastComment);
		tvLastComment = (TextView) view.findViewById(R.id.tvLastComment);
		tvLastComment.setEllipsize(TruncateAt.END);
		relAdvert = (RelativeLayout) view.findViewById(R.id.relAdvert);
		viewPager = (MyViewPager) view.findViewById(R.id.viewPager);
		llCircleList = (LinearLayout) view.findViewById(R.id.llCircleList);
		llSquares = (LinearLayout) view.findViewById(R.id.llSquares);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				index = arg0 % advertInfos.size();
				if (advertInfos.size() > 1) {
					for (int j = 0; j < advertInfos.size(); j++) {
						ImageView ivCircle = (ImageView) llCircleList.findViewWithTag("key"+j);
						if (index == j) {
							ivCircle.setImageResource(R.drawable.point_r);
						}else {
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

	public void showPopupWindow(View v) {
		if (popupWindow == null) {
			View layout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.popwindow_square, null);
			layout.findViewById(R.id.llCollection).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					UiCommon.INSTANCE.showActivity(20, null);
				}
			});
			layout.findViewById(R.id.llTheme).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					UiCommon.INSTANCE.showActivity(23, null);
				}
			});
			layout.findViewById(R.id.llReply).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					UiCommon.INSTANCE.showActivity(24, null);
				}
			});
			popupWindow = new PopupWindow(activity);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setWidth(UiCommon.INSTANCE.convertDip2Pixel(120));
			popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			popupWindow.setContentView(layout);
			popupWindow.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss() {
				}
			});
		}
		popupWindow.showAsDropDown(v,-UiCommon.INSTANCE.convertDip2Pixel(70), 0);
	}
	
	/**
	 * Reloads the theme list once the first load has finished.
	 */
	public void getData() {
		if (!isFirst) {
			new GetThemeListTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * init image's list
	 */
	private void initImageList() {
		//过个时添加圆点
		if (advertInfos.size() > 1) {
			for (int j = 0; j < advertInfos.size(); j++) {
				ImageView ivCircle = new ImageView(activity);
				ivCircle.setTag("key"+j);
				int length = UiCommon.INSTANCE.convertDip2Pixel(8);
				LayoutParams params = new LayoutParams(length, length);
				params.setMargins(0, 0, length, 0);
				ivCircle.setLayoutParams(params);
				if (index == j) {
					ivCircle.setImageResource(R.drawable.point_r);
				}else {
					ivCircle.setImageResource(R.drawable.point_w);
				}
				llCircleList.addView(ivCircle);
			}
		}else {
			//只有一个不显示圆点
			llCircleList.setVisibility(View.GONE);
		}
		//设置适配器
		viewPager.setAdapter(advertInfos);
		
	}
	public View addSquareView(final Square square) {
		View view = LayoutInflater.from(activity).inflate(R.layout.square_item, null);
		CircleImageView ivHead = (CircleImageView) view.findViewById(R.id.ivHead);
		TextView tvNum = (TextView) view.findViewById(R.id.tvNum);
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
		if (!TextUtils.isEmpty(square.getImage())) {
			imageLoader.displayImage(square.getImage(), ivHead, options);
		}else {
			ivHead.setImageResource(R.drawable.icon_head_default);
		}
		int currentCount = 0;
		if (TextUtils.isEmpty(square.getCurrentcount())) {
			currentCount = 0;
		}else {
			currentCount = Integer.parseInt(square.getCurrentcount());
		}
		if (currentCount != 0 && currentCount < 1000) {
			tvNum.setText(square.getCurrentcount());
			tvNum.setVisibility(View.VISIBLE);
		}else if (currentCount >= 999) {
			tvNum.setText("999+");
			tvNum.setVisibility(View.VISIBLE);
		}else {
			tvNum.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(square.getTitle())) {
			tvTitle.setText(square.getTitle());
		}else {
			tvTitle.setText("");
		}
		if (!TextUtils.isEmpty(square.getDescription())) {
			tvContent.setText(square.getDescription());
		}else {
			tvContent.setText("");
		}
		
		view.setOnClickListener(new OnClickListener() {
			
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
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SquareFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SquareFragment");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	class GetDBThemeListTask extends LoadingDialog<Void, Boolean>{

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
				new GetThemeListTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		
	}
	
	class GetAdvertInfoTask extends LoadingDialog<Void, AllResponse>{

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
				AdvertInfo advertInfo = result.getEData(AdvertInfo.class);
				if (advertInfo != null) {
					advertInfos = advertInfo.getEList(AdvertInfo.class);
					if (advertInfos != null && advertInfos.size() > 0) {
						relAdvert.setVisibility(View.VISIBLE);
						initImageList();
					}else {
						relAdvert.setVisibility(View.GONE);
					}
				}
			}
		}
		
	}
	
	class GetThemeListTask extends LoadingDialog<Void, AllResponse> {
		private NewComment newComment;

		public GetThemeListTask(Context activity) {
			super(activity, false, true);
		}

		@Override
		public AllResponse doInBackground(Void... params) {
			AllResponse allResponse = GetApi.getThemeList();
			if (allResponse != null) {
				if (allResponse.getCode() == 1) {
					ESquare eSquare = allResponse.getEData(ESquare.class);
					if (squares == null || squares.size() == 0) {
						squares	= eSquare.getEList(Square.class);
						for (Square square : squares) {
							if (!TextUtils.isEmpty(square.getTodaycount())) {
								square.setCurrentcount(square.getTodaycount());
							}else {
								square.setCurrentcount("0");
							}
						}
					}else {
						List<Square> tempSquares	= eSquare.getEList(Square.class);
						for (Square tempSquare : tempSquares) {
							for (Square square : squares) {
								if (tempSquare.getThemeid().equalsIgnoreCase(square.getThemeid())) {
									if (!TextUtils.isEmpty(square.getCurrentcount()) && !TextUtils.isEmpty(square.getTodaycount())
											&& !tempSquare.getTodaycount().equalsIgnoreCase(square.getTodaycount())) {
										int currentCount = Integer.parseInt(tempSquare.getTodaycount()) - Integer.parseInt(square.getTodaycount());
										if (currentCount < 0) {
											currentCount = 0;
										}
										tempSquare.setCurrentcount(String.valueOf(Integer.parseInt(square.getCurrentcount()) + currentCount));
									}else {
										if (!TextUtils.isEmpty(square.getTodaycount())) {
											tempSquare.setCurrentcount(String.valueOf(square.getCurrentcount()));
										}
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
			}
			return allResponse;
		}
		
		@Override
		public void onPostExecute(AllResponse result) {
			super.onPostExecute(result);
			if (!isFirst) {
				mPullRefreshScrollView.onRefreshComplete();
			}else {
				isFirst = false;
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
				//if exists and !=.must notify user
				if ((TextUtils.isEmpty(utils.getNEW_COMMENT_ID()) && !TextUtils.isEmpty(newComment.getTopicid()))
						|| (!TextUtils.isEmpty(utils.getNEW_COMMENT_ID()) && !utils.getNEW_COMMENT_ID().equalsIgnoreCase(newComment.getTopicid()))) {
					llLastComment.setVisibility(View.VISIBLE);
					tvLastComment.setText(StringEscapeUtils.unescapeJava(getString(R.string.calviren29,newComment.getTitle())));
					llLastComment.setOnClickListener(new OnClickListener() {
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
					
				}else {
					llLastComment.setVisibility(View.GONE);
				}
				
			}
		}
	}
}
