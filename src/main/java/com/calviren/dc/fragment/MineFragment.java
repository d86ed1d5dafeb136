/*
 * Shows the signed-in user's profile page: nickname and head image, plus a rating, a voice intro
 * and photo entries for type 1 users. onStart either reuses the profile cached in
 * UiCommon.mineInfo or runs GetMineInfoTask on the thread pool. The task merges the teacher lists
 * into the basic profile, writes it back to that cache and calls initdate to fill the views. Views
 * are found in setupView during onCreateView, which runs before onStart, so initdate always has
 * them. Clicks go through one onClick switch on view id, and coming back from the request started
 * with FRESH_CODE with that same result code fetches the profile again.
 */
package com.calviren.dc.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.activity.HomeActivity;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.MedalInfo;
import com.calviren.dc.beans.MineInfo;
import com.calviren.dc.beans.Technology;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.CircleImageView;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.Playyy_Dialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MineFragment extends Fragment implements View.OnClickListener{

	/**
	 * Set by the cast in onAttach, so attaching to any other activity type throws
	 * ClassCastException there; used as the context for the task, the dialogs and the transition.
	 */
	private HomeActivity activity;
	private ImageView img_gone;
	private TextView tv_name;
	/**
	 * Used as both the request code and the expected result code; onActivityResult refetches only
	 * when both equal 2.
	 */
	public static final int FRESH_CODE = 2;
	private LinearLayout mineinfo,minefav,mine_set,mine_goout,lin_gotearcher,lin_mytecher,lin_score,lin_picandyuyin,lin_pic,lin_iistearcher,lin_hasyuyin;
	private CircleImageView ivHead;
	/**
	 * Built once in onAttach and reused for the head image and the photo preview: the default head
	 * drawable appears while loading, for an empty URI and on failure.
	 */
	private DisplayImageOptions options;
	private RatingBar rb_score;
	private TextView tv_score;
	private ImageView img_pic_add,img_yuyin,img_pic;
	
	/**
	 * Holds the profile on screen; it is null until onStart copies the cache or the task succeeds,
	 * and initdate does nothing while it is null.
	 */
	private MineInfo mineInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (HomeActivity) activity;
		// Building the options here means they exist before initdate can call displayImage.
		setImageloaderOption();
	}
		
	private void setImageloaderOption() {
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.icon_head_default)
		.showImageForEmptyUri(R.drawable.icon_head_default)
		.showImageOnFail(R.drawable.icon_head_default)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	private void initdate() {
		if (mineInfo != null) {
			tv_name.setText(mineInfo.getNickname() != null ? mineInfo
					.getNickname() : "");
			if (mineInfo.getHeadpicpath() != null
					&& mineInfo.getHeadpicpath().length() > 0) {
				ImageLoader.getInstance().displayImage(
						mineInfo.getHeadpicpath(), ivHead, options);
			}
			
			// Type 0 hides the score and photo/voice sections; type 1 shows them and hides the two
			// other rows; any other type leaves every row's visibility unchanged.
			if (mineInfo.getType()==0) {
				lin_score.setVisibility(View.GONE);
				lin_picandyuyin.setVisibility(View.GONE);
			}else if (mineInfo.getType()==1) {
				lin_score.setVisibility(View.VISIBLE);
				lin_picandyuyin.setVisibility(View.VISIBLE);
				lin_iistearcher.setVisibility(View.VISIBLE);
				lin_mytecher.setVisibility(View.GONE);
				lin_gotearcher.setVisibility(View.GONE);
				rb_score.setRating(mineInfo.getTeacherdata().getEvaluateavgscore());
				//语音
				if (mineInfo.getTeacherdata().getVoiceintroduce()!=null
				&&mineInfo.getTeacherdata().getVoiceintroduce().length()>0) {
					// A non-empty voice path swaps the add icon for the playable row, otherwise
					// the icon comes back, so a refresh can switch either way.
					img_yuyin.setVisibility(View.GONE);
					lin_hasyuyin.setVisibility(View.VISIBLE);
				}else {
					img_yuyin.setVisibility(View.VISIBLE);
					lin_hasyuyin.setVisibility(View.GONE);
				}
				// Only the first photo becomes the preview, and its image loads only when its
				// credentials string is non-empty.
				if (mineInfo.getTeacherdata().getPhtlist()!=null&&mineInfo.getTeacherdata().getPhtlist().size()>0) {
					img_pic_add.setVisibility(View.GONE);
					lin_pic.setVisibility(View.VISIBLE);
					if (mineInfo.getTeacherdata().getPhtlist().get(0).getCredentials().length()>0) {
						ImageLoader.getInstance().displayImage(mineInfo.getTeacherdata().
								getPhtlist().get(0).getCredentials(), img_pic,options);
					}
				}else {
					img_pic_add.setVisibility(View.VISIBLE);
					lin_pic.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mine, container, false);
		setupView(view);
		return view;
	}

	public void onStart() {
		super.onStart();
		// The first visit fetches from the network; later onStart calls reuse the cached profile,
		// and only onActivityResult forces a new fetch.
		if (UiCommon.mineInfo == null) {
			// THREAD_POOL_EXECUTOR lets the fetch run alongside other AsyncTasks instead of
			// waiting on the default serial executor.
			new GetMineInfoTask(activity).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}else {
			mineInfo =UiCommon.mineInfo;
			initdate();
		}
	}

	private void setupView(View view) {
		img_gone = (ImageView) view.findViewById(R.id.img_gone);
		tv_name = (TextView) view.findViewById(R.id.tv_name);
		mineinfo = (LinearLayout) view.findViewById(R.id.mineinfo);
		minefav = (LinearLayout) view.findViewById(R.id.minefav);
		mine_set = (LinearLayout) view.findViewById(R.id.mine_set);
		mine_goout = (LinearLayout) view.findViewById(R.id.mine_goout);
		ivHead = (CircleImageView) view.findViewById(R.id.ivHead);
		lin_gotearcher = (LinearLayout) view.findViewById(R.id.lin_gotearcher);
		lin_mytecher = (LinearLayout) view.findViewById(R.id.lin_mytecher);
		lin_score = (LinearLayout) view.findViewById(R.id.lin_score);
		rb_score = (RatingBar) view.findViewById(R.id.rb_score);
		tv_score= (TextView) view.findViewById(R.id.tv_score);
		lin_picandyuyin= (LinearLayout) view.findViewById(R.id.lin_picandyuyin);
		img_yuyin= (ImageView) view.findViewById(R.id.img_yuyin);
		img_pic_add= (ImageView) view.findViewById(R.id.img_pic_add);
		lin_pic= (LinearLayout) view.findViewById(R.id.lin_pic);
		img_pic= (ImageView) view.findViewById(R.id.img_pic);

		lin_iistearcher = (LinearLayout) view.findViewById(R.id.lin_iistearcher);
		lin_hasyuyin = (LinearLayout) view.findViewById(R.id.lin_hasyuyin);

		// Every listed view sends its clicks to onClick; lin_gotearcher, lin_mytecher and
		// lin_score get no handler from this fragment.
		img_gone.setOnClickListener(this);
		mineinfo.setOnClickListener(this);
		minefav.setOnClickListener(this);
		mine_set.setOnClickListener(this);
		mine_goout.setOnClickListener(this);
		ivHead.setOnClickListener(this);
		img_yuyin.setOnClickListener(this);
		lin_hasyuyin.setOnClickListener(this);
		lin_pic.setOnClickListener(this);
		lin_picandyuyin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivHead:
			// Opens the viewer only once the profile is loaded and has a non-empty head image path.
			if (mineInfo!=null&&mineInfo.getHeadpicpath()!=null&&mineInfo.getHeadpicpath().length()>0) {
				Bundle bundle1 = new Bundle();
				bundle1.putString("img_url", mineInfo.getHeadpicpath());
				bundle1.putInt("type", 1);
				UiCommon.INSTANCE.showActivity(19, bundle1);
				// Plays zoom_enter on the incoming screen; 0 means no exit animation for this one.
				activity.overridePendingTransition(R.anim.zoom_enter, 0);
			}
			break;
		case R.id.lin_picandyuyin:
		{
			Bundle bundle2 = new Bundle();
			bundle2.putSerializable("teacherdata", mineInfo.getTeacherdata());
			UiCommon.INSTANCE.showActivity(26, bundle2);
		}
			break;
		case R.id.img_yuyin:
		{
			Bundle bundle = new Bundle();
			bundle.putSerializable("teacherdata", mineInfo.getTeacherdata());
			UiCommon.INSTANCE.showActivity(26, bundle);
		}
			break;
		case R.id.lin_hasyuyin:
		{
			// The dialog gets the voice path together with its duration from the same teacher
			// data.
			Playyy_Dialog pDialog = new Playyy_Dialog(activity, mineInfo.getTeacherdata().getVoiceintroduce(), mineInfo.getTeacherdata().getVoiceduration());
			pDialog.show();
		}
			break;
		case R.id.lin_pic:
		{
			Bundle bundle = new Bundle();
			// Filled with each photo's credentials in list order, for example 3 photos give a
			// 3-element array opened at index 0; it stays null with no photos, which leads to the
			// tip branch.
			String[] pic = null;
			if (mineInfo.getTeacherdata().getPhtlist()!=null&&mineInfo.getTeacherdata().getPhtlist().size()>0) {
				pic = new String[mineInfo.getTeacherdata().getPhtlist().size()];
				for (int i = 0; i < mineInfo.getTeacherdata().getPhtlist().size(); i++) {
					pic[i]=mineInfo.getTeacherdata().getPhtlist().get(i).getCredentials();
				}
			}
			if (pic!=null&&pic.length!=0) {
				bundle.putStringArray("imagelist", pic);
				bundle.putInt("index", 0);
				UiCommon.INSTANCE.showActivity(25, bundle);
			}else {
				UiCommon.INSTANCE.showTip("....");
			}
		}
			break;
		case R.id.mineinfo:
			// Started for a result with FRESH_CODE so that returning with that code reloads the
			// edited profile.
			UiCommon.INSTANCE.showActivityForResult(12, null, FRESH_CODE, this);
			break;
		case R.id.minefav:
			UiCommon.INSTANCE.showActivity(20, null);
			break;
		case R.id.mine_set:
			UiCommon.INSTANCE.showActivity(11, null);
			break;
		case R.id.mine_goout:
			showLogoutDialog();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Logout runs only from the positive button; the negative button just dismisses the dialog.
	 */
	public void showLogoutDialog() {
		new AlertDialog.Builder(activity)
				.setTitle("提示")
				.setMessage(getResources().getString(R.string.mine_logoutmessage))
				.setPositiveButton(getResources().getString(R.string.mine_goout),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								UiCommon.INSTANCE.logout(activity);
							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onPageStart here and onPageEnd in onPause bracket the time the page is visible for
		// analytics.
		MobclickAgent.onPageStart("MineFragment"); //统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MineFragment");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A refetch also overwrites UiCommon.mineInfo, so the edited profile is what later onStart
		// calls reuse.
		if (resultCode == FRESH_CODE && requestCode == FRESH_CODE) {
			new GetMineInfoTask(activity).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
	}		
	
	/**
	 * Loads the profile through LoadingDialog: doInBackground performs the request, and
	 * doStuffWithResult applies the response to this fragment's fields and views.
	 */
	class GetMineInfoTask extends LoadingDialog<Void, AllResponse> {

		public GetMineInfoTask(Activity activity) {
			super(activity, false, true);
		}

		@Override
		public AllResponse doInBackground(Void... params) {
			// The request uses the uid and type of the user held in UiCommon.user.
			return GetApi.getMineInfo(UiCommon.user.getUid(), UiCommon.user.getType());
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			// Code 1 is handled as success; any other code shows the server message if it is
			// non-empty and otherwise does nothing.
			if (result.getCode() == 1) {
				MineInfo mindate = result.getEData(MineInfo.class);
				// The basic data becomes the displayed profile, and the teacher data is attached
				// to it because initdate and onClick read everything through mineInfo.
				mineInfo = mindate.getBasicdata();
				mineInfo.setTeacherdata(mindate.getTeacherdata());
				if (mindate.getTeacherdata() != null) {
					// Each typed list replaces the stored one only when non-empty, so a null or
					// empty conversion keeps whatever the teacher data already held.
					List<MedalInfo> phtlist = mindate.getTeacherdata().getEPhtlist(MedalInfo.class);
					if (phtlist!=null&&phtlist.size()>0) {
						mineInfo.getTeacherdata().setPhtlist(phtlist);
					}
					List<MedalInfo> catelist = mindate.getTeacherdata().getECatelist(MedalInfo.class);
					if (catelist!=null&&catelist.size()>0) {
						mineInfo.getTeacherdata().setCatelist(catelist);
					}
					List<Technology> cslist = mindate.getTeacherdata().getECslist(Technology.class);
					if (cslist!=null&&cslist.size()>0) {
						mineInfo.getTeacherdata().setCslist(cslist);
					}
					List<MedalInfo> idlist = mindate.getTeacherdata().getEIdlist(MedalInfo.class);
					if (idlist!=null&&idlist.size()>0) {
						mineInfo.getTeacherdata().setIdlist(idlist);
					}
					List<MedalInfo> medallist = mindate.getTeacherdata().getEMedallist(MedalInfo.class);
					if (medallist!=null&&medallist.size()>0) {
						mineInfo.getTeacherdata().setMedallist(medallist);
					}
				}
				// Caching before initdate lets later onStart calls, and any other code that reads
				// UiCommon.mineInfo, see this result without fetching again.
				UiCommon.mineInfo = mineInfo;
				initdate();
			} else if (result.getMsg() != null && result.getMsg().length() > 0) {
				UiCommon.INSTANCE.showTip(result.getMsg());
			}
		}
	}
}
