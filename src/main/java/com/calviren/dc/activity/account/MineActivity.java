/*
 * Builds the profile screen for the user held in UiCommon.user. On create it reuses the statically
 * cached UiCommon.mineInfo, or starts GetMineInfoTask to fetch it from GetApi. Either way the data
 * lands in the mineInfo field, and initdate then fills and shows or hides the views by account
 * type. Clicks open other screens through UiCommon.INSTANCE.showActivity with numeric screen ids.
 * When the screen opened from the mineinfo row returns FRESH_CODE, the fetch runs again and
 * refreshes both the field and the shared cache.
 */
package com.calviren.dc.activity.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.activity.ExActivity;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.MedalInfo;
import com.calviren.dc.beans.MineInfo;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.CircleImageView;
import com.calviren.dc.widget.LoadingDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class MineActivity extends ExActivity implements View.OnClickListener {

	/**
	 * Serves as the request code when the mineinfo row opens screen 12, and as the result code
	 * that onActivityResult checks before reloading.
	 */
	public static final int FRESH_CODE = 2;
	private ImageView img_gone, img_yuyin, img_pic,img_pic_add;
	private LinearLayout mineinfo,minefav,mine_set,mine_goout,lin_score,lin_picandyuyin,lin_pic,lin_hasyuyin,lin_gotearcher,lin_mytecher,lin_iistearcher;
	private CircleImageView ivHead;
	private TextView tv_name,tv_score;
	private RatingBar rb_score;
	private DisplayImageOptions options;
	private MineInfo mineInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine);
		setupView();
		setImageloaderOption();
		// A cached profile fills the views at once with no network call. Otherwise the views stay
		// unfilled until the task's result calls initdate.
		if(UiCommon.mineInfo==null){
			new GetMineInfoTask(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}else {
			mineInfo=UiCommon.mineInfo;
			initdate();
		}

	}

	private void setupView() {
		img_gone = (ImageView) findViewById(R.id.img_gone);
		tv_name=(TextView) findViewById(R.id.tv_name);
		mineinfo = (LinearLayout) findViewById(R.id.mineinfo);
		minefav=(LinearLayout)findViewById(R.id.minefav);
		mine_set=(LinearLayout)findViewById(R.id.mine_set);
		mine_goout=(LinearLayout)findViewById(R.id.mine_goout);
		ivHead=(CircleImageView) findViewById(R.id.ivHead);
		lin_gotearcher=(LinearLayout)findViewById(R.id.lin_gotearcher);
		lin_mytecher=(LinearLayout)findViewById(R.id.lin_mytecher);
		lin_score=(LinearLayout)findViewById(R.id.lin_score);
		rb_score=(RatingBar)findViewById(R.id.rb_score);
		tv_score=(TextView)findViewById(R.id.tv_score);
		lin_picandyuyin=(LinearLayout)findViewById(R.id.lin_picandyuyin);
		img_yuyin=(ImageView)findViewById(R.id.img_yuyin);
		img_pic_add=(ImageView)findViewById(R.id.img_pic_add);
		lin_pic=(LinearLayout)findViewById(R.id.lin_pic);
		img_pic=(ImageView)findViewById(R.id.img_pic);
		lin_iistearcher=(LinearLayout)findViewById(R.id.lin_iistearcher);
		lin_hasyuyin=(LinearLayout)findViewById(R.id.lin_hasyuyin);


		img_gone.setOnClickListener(this);
		mineinfo.setOnClickListener(this);
		minefav.setOnClickListener(this);
		mine_set.setOnClickListener(this);
		mine_goout.setOnClickListener(this);
		ivHead.setOnClickListener(this);
		img_yuyin.setOnClickListener(this);
		lin_hasyuyin.setOnClickListener(this);
		lin_pic.setOnClickListener(this);

	}
	private void setImageloaderOption(){
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon_head_default)
				.showImageForEmptyUri(R.drawable.icon_head_default)
				.showImageOnFail(R.drawable.icon_head_default)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	/**
	 * Does nothing while mineInfo is null. Type 0 hides the score and picture/voice rows, type 1
	 * shows them from the teacher data, and any other type leaves the layout's defaults.
	 */
	private void initdate(){
		if(mineInfo!=null){
			tv_name.setText(mineInfo.getNickname()!=null?mineInfo.getNickname():"");
			// The head image loads only for a non-empty path; the options supply the default head
			// image for the stub, empty and failure cases.
			if(mineInfo.getHeadpicpath()!=null&&mineInfo.getHeadpicpath().length()>0){
				imageLoader.displayImage(mineInfo.getHeadpicpath(),ivHead,options);
			}
			if(mineInfo.getType()==0){
				lin_score.setVisibility(View.GONE);
				lin_picandyuyin.setVisibility(View.GONE);
			}else if(mineInfo.getType()==1){
				lin_score.setVisibility(View.VISIBLE);
				lin_picandyuyin.setVisibility(View.VISIBLE);
				lin_iistearcher.setVisibility(View.VISIBLE);
				lin_mytecher.setVisibility(View.GONE);
				lin_gotearcher.setVisibility(View.GONE);
				// The type 1 branch reads teacherdata directly, so it relies on the task having
				// attached it to mineInfo.
				rb_score.setRating(mineInfo.getTeacherdata().getEvaluateavgscore());
				if(mineInfo.getTeacherdata().getVoiceintroduce()!=null&&mineInfo.getTeacherdata().getVoiceintroduce().length()>0){
					img_yuyin.setVisibility(View.GONE);
					lin_hasyuyin.setVisibility(View.VISIBLE);
				}
				// The parsed list is stored with setPhtlist because the lin_pic click handler
				// later reads it through getPhtlist.
				if(mineInfo.getTeacherdata().getEPhtlist(MedalInfo.class)!=null&& mineInfo.getTeacherdata().getEPhtlist(MedalInfo.class).size()>0){
					mineInfo.getTeacherdata().setPhtlist(mineInfo.getTeacherdata().getEPhtlist(MedalInfo.class));
					img_pic_add.setVisibility(View.GONE);
					lin_pic.setVisibility(View.VISIBLE);
					// Only the first entry's credentials string is used as the preview, and it is
					// skipped when that string is empty.
					if(mineInfo.getTeacherdata().getPhtlist().get(0).getCredentials().length()>0){
						imageLoader.displayImage(mineInfo.getTeacherdata().getPhtlist().get(0).getCredentials(),img_pic,options);
					}
				}else{
					img_pic_add.setVisibility(View.VISIBLE);
					lin_pic.setVisibility(View.GONE);
				}
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivHead:
				// Opens screen 19 with the head picture url and type 1 only when a non-empty path
				// exists, using the zoom_enter animation for the opening.
				if(mineInfo!=null&&mineInfo.getHeadpicpath()!=null&&mineInfo.getHeadpicpath().length()>0){
					Bundle aBundle=new Bundle();
					aBundle.putString("img_url",mineInfo.getHeadpicpath());
					aBundle.putInt("type",1);
					UiCommon.INSTANCE.showActivity(19,aBundle);
					overridePendingTransition(R.anim.zoom_enter, 0);
				}
				break;
			case R.id.lin_pic:
				Bundle bundle=new Bundle();
				// Copies each entry's credentials string in list order; for example, three entries
				// give a three-element array. Index 0 makes the viewer start at the first entry.
				// initdate stores this list with setPhtlist before it makes lin_pic visible.
				String[] pic = new String[mineInfo.getTeacherdata().getPhtlist().size()];
				for (int i = 0; i < pic.length; i++) {
					pic[i] = mineInfo.getTeacherdata().getPhtlist().get(i).getCredentials();
				}
				bundle.putStringArray("imagelist", pic);
				bundle.putInt("index",0);
				UiCommon.INSTANCE.showActivity(25,bundle);
				break;
			case R.id.img_gone:
				finish();
				break;
			case R.id.mineinfo:
				// Started for a result so that onActivityResult can reload the profile when this
				// screen returns FRESH_CODE.
				UiCommon.INSTANCE.showActivityForResult(12, null,FRESH_CODE);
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
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Asks for confirmation first. The positive button passes this activity to
	 * UiCommon.INSTANCE.logout, and the negative button only dismisses the dialog.
	 */
	public void showLogoutDialog() {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage(
						getResources().getString(R.string.mine_logoutmessage))
				.setPositiveButton(
						getResources().getString(R.string.mine_goout),
						new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								UiCommon.INSTANCE.logout(MineActivity.this);
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
							}
						}).show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The profile is fetched again only when both codes equal FRESH_CODE; any other return
		// keeps the current data.
		if(resultCode==MineActivity.FRESH_CODE&& requestCode==FRESH_CODE){
			new GetMineInfoTask(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	class GetMineInfoTask extends
			LoadingDialog< Void, AllResponse> {

		public GetMineInfoTask(final Activity context) {
			super(context, false, true);
		}

		@Override
		public AllResponse doInBackground(
				Void... params) {
			// Runs on the thread pool executor, off the UI thread. It needs UiCommon.user to be
			// set, since it reads both uid and type from it.
			return GetApi.getMineInfo(UiCommon.user.getUid(), UiCommon.user.getType());
		}

		@Override
		public void doStuffWithResult(final AllResponse result) {
			// A code of 1 counts as success. On any other code the server message is shown only if
			// it is non-empty, and the views stay as they were.
			if (result.getCode() == 1) {
				MineInfo mindate=result.getEData(MineInfo.class);
				// The basic data becomes mineInfo and the teacher data is attached to it, so
				// initdate reads everything from one object. Caching it in UiCommon lets later
				// screens skip the fetch.
				mineInfo=mindate.getBasicdata();
				mineInfo.setTeacherdata(mindate.getTeacherdata());
				UiCommon.mineInfo=mineInfo;
				initdate();
			} else if (result.getMsg() != null && result.getMsg().length() > 0) {
				UiCommon.INSTANCE.showTip(result.getMsg());
			}
		}
	}
}
