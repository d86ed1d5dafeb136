/*
 * Shows a pull-to-refresh list of teachers for one category, whose id, title and optional brand
 * text come from the launching intent's extras. onCreate reads those extras and builds the image
 * options, then wires the title bar and pull listeners, then starts a first refresh task. Each
 * pull starts a new getTeacherLoadingListTask, which fetches one page of PAGE_SIZE on a pool
 * thread and then either replaces or extends teacherList and the rows in llTeacherList. The static
 * PAGE_INDEX carries the last loaded page from one task to the next.
 */
package com.calviren.dc.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.Apt;
import com.calviren.dc.beans.ContactItem;
import com.calviren.dc.beans.Teacher;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.emus.DataLoadDirection;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.CircleImageView;
import com.calviren.dc.widget.FlowLayout;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.pullableview.PullToRefreshLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class CategoryTeacherActivity extends ExActivity {
	private String title;
	private String tdid;
	private LinearLayout llTeacherList;		//老师列表
	private ImageLoader imageLoader;
	private DisplayImageOptions options;	//加载标签图片的配置
	private DisplayImageOptions options2;	//加载老师头像的配置
	/**
	 * Recomputed for every row in getTeacherItem as the screen width minus 207dp, and used to cap
	 * the width of the teacher's name.
	 */
	private int maxWidth = 0;

	private List<Teacher> teacherList = new ArrayList<Teacher>();
	
	private static final int PAGE_SIZE = 10;
	/**
	 * Being static, the page index is shared by every instance of this activity in the process and
	 * is passed into each new task as its starting page.
	 */
	private static int PAGE_INDEX = 0;
	private PullToRefreshLayout refresh_view;
	private boolean canLoadMore = false;				//是否可以继续加载下一页
	private String content;
	private String barnd;
	private Database db;
	/**
	 * Stays true until the first task finishes. That task comes from onCreate, not from a pull, so
	 * it has no refresh or load-more animation to end.
	 */
	private boolean isFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_teacher);
		// initData must run before setupView, because setupView reads title, content and barnd.
		initData();
		setupView();
		// The first load is a Refresh, so the task resets the page to 0 whatever PAGE_INDEX holds.
		new getTeacherLoadingListTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DataLoadDirection.Refresh,PAGE_INDEX);
	}
	
	private void initData(){
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if(null != bundle){
			tdid = bundle.getString("tdid");
			title = bundle.getString("title");
			// content and barnd are optional; if either is missing, setupView hides the brand
			// block.
			if(bundle.containsKey("content")){
				content = bundle.getString("content");
			}
			if(bundle.containsKey("barnd")){
				barnd = bundle.getString("barnd");
			}
		}
		imageLoader = ImageLoader.getInstance();
		
		// Tag icons get no placeholder images, so a missing or failed icon leaves the view empty;
		// avatars (options2) show default130_130 while loading, for an empty URI and on failure.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		options2 = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default130_130)
				.showImageForEmptyUri(R.drawable.default130_130)
				.showImageOnFail(R.drawable.default130_130)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		db = new DatabaseImpl(this);
	}
	
	private void setupView(){
		ImageView btnLeft = (ImageView) findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(title);
		
		LinearLayout llBrand = (LinearLayout) findViewById(R.id.llBrand);
		TextView tvBrand = (TextView) findViewById(R.id.tvBrand);
		TextView tvBrandDesc = (TextView) findViewById(R.id.tvBrandDesc);
		
		llTeacherList = (LinearLayout) findViewById(R.id.llTeacherList);
		
		// The brand block is shown only when both strings are present; content goes through
		// unescapeJava, so escape sequences such as \n become real characters.
		if(TextUtils.isEmpty(content) || TextUtils.isEmpty(barnd)){
			llBrand.setVisibility(View.GONE);
		}
		else{
			llBrand.setVisibility(View.VISIBLE);
			tvBrand.setText(barnd);
			tvBrandDesc.setText(StringEscapeUtils.unescapeJava(content));
		}
		
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		refresh_view.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				//下拉刷新
				new getTeacherLoadingListTask(CategoryTeacherActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DataLoadDirection.Refresh,PAGE_INDEX);
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				//上拉加载更多
				new getTeacherLoadingListTask(CategoryTeacherActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DataLoadDirection.LoadMore,PAGE_INDEX);
			}
		});
	}
	
	/**
	 * 获取老师列表的item
	 * @param teacher 需要展示的一条老师信息
	 * @return View
	 */
	private View getTeacherItem(final Teacher teacher){
		// Each call inflates a new row with no parent, so the XML root's layout params are not
		// applied; rows are never recycled.
		View convertView = LayoutInflater.from(this).inflate(R.layout.teacher_item, null);
		CircleImageView ivHead = (CircleImageView) convertView.findViewById(R.id.ivHead);
		TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
		TextView tvLV = (TextView) convertView.findViewById(R.id.tvLV);
		final ImageView ivTag = (ImageView) convertView.findViewById(R.id.ivTag);
		TextView tvInclass = (TextView) convertView.findViewById(R.id.tvInclass);
		TextView tvTeachYears = (TextView) convertView.findViewById(R.id.tvTeachYears);
		TextView tvContent = (TextView) convertView.findViewById(R.id.tvContent);
		final FlowLayout tagFlowLayout = (FlowLayout) convertView.findViewById(R.id.tagFlowLayout);
		
		//头像
		if(!TextUtils.isEmpty(teacher.getHeadpicpath())){
			imageLoader.displayImage(teacher.getHeadpicpath(), ivHead,options2);
		}else{
			ivHead.setImageResource(R.drawable.default130_130);
		}
		// While UiCommon.widthPixels still equals 320, the real display width is read and stored
		// there, so later rows reuse it.
		if(UiCommon.widthPixels == 320){
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);  
			UiCommon.widthPixels = dm.widthPixels;
		}
		// For example, on a 1080px-wide screen at 3x density, 207dp is 621px, so the name is
		// capped at 459px.
		maxWidth = UiCommon.widthPixels - UiCommon.INSTANCE.convertDip2Pixel(207);
		//昵称
		if(!TextUtils.isEmpty(teacher.getNickname())){
			tvName.setMaxWidth(maxWidth);
			tvName.setText(teacher.getNickname());
			TextPaint tp = tvName.getPaint(); 
			tp.setFakeBoldText(true);
		}else{
			tvName.setText("");
		}
		
		if(!TextUtils.isEmpty(teacher.getLevel())){
			// A missing level is shown as Lv.1.
			tvLV.setText("Lv."+teacher.getLevel());
		}else{
			tvLV.setText("Lv.1");
		}
		
		//标签
		if(!TextUtils.isEmpty(teacher.getIcon())){
			ivTag.setVisibility(View.VISIBLE);
			imageLoader.displayImage(teacher.getIcon(), ivTag, options,new ImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Resizes the tag icon to 14dp high and keeps its aspect ratio: a 60x30 bitmap
					// at 2x density gives scale 28/30, so the icon is 56px wide and 28px high.
					float scale = (float)UiCommon.INSTANCE.convertDip2Pixel(14) / (float)loadedImage.getHeight();
					float width = ((float)loadedImage.getWidth()) * scale;
					
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)width,UiCommon.INSTANCE.convertDip2Pixel(14));
					params.setMargins(UiCommon.INSTANCE.convertDip2Pixel(4), UiCommon.INSTANCE.convertDip2Pixel(2), 0, 0);
					ivTag.setLayoutParams(params);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
		}else{
			ivTag.setVisibility(View.GONE);
		}
		
		// The in-class label is shown only when both idlestatus and onlinestatus equal "1",
		// ignoring case.
		if(!TextUtils.isEmpty(teacher.getIdlestatus()) && "1".equalsIgnoreCase(teacher.getIdlestatus()) && !TextUtils.isEmpty(teacher.getOnlinestatus()) && "1".equalsIgnoreCase(teacher.getOnlinestatus())){
			tvInclass.setVisibility(View.VISIBLE);
		}else{
			tvInclass.setVisibility(View.GONE);
		}
		
		if(!TextUtils.isEmpty(teacher.getSeniority())){
			tvTeachYears.setText(getString(R.string.calviren39, teacher.getSeniority()));
		}else{
			// A missing seniority is shown as "0".
			tvTeachYears.setText(getString(R.string.calviren39, "0"));
		}
		
		//擅长
		if(teacher.getSpelist() != null && teacher.getSpelist().size() > 0){
			// Joins the specialities with commas and leaves no trailing comma, so [A, B, C]
			// becomes "A,B,C"; a null or empty list hides the line.
			String spe = "";
			for (int i = 0; i < teacher.getSpelist().size(); i++) {
				if(i != teacher.getSpelist().size() - 1){
					spe += teacher.getSpelist().get(i) + ",";
				}else{
					spe += teacher.getSpelist().get(i);
				}
			}
			tvContent.setText(spe);
		}else{
			tvContent.setVisibility(View.GONE);
		}
		
		//添加标签
		if(teacher.getAptlist() != null && teacher.getAptlist().size() > 0){
			List<Apt> aptList = teacher.getAptEList(Apt.class);
			if(aptList != null){
				for (Apt apt : aptList) {
					// A tag is skipped unless it has both a name and a colour; the parsed colour
					// is used for the text and for the rounded background.
					if(!TextUtils.isEmpty(apt.getAptname()) && !TextUtils.isEmpty(apt.getAptcolor())){
						View textTagView = LayoutInflater.from(this).inflate(R.layout.tag_text_item, null);
						TextView tvTextItem = (TextView)textTagView.findViewById(R.id.tvTextItem);
						tvTextItem.setText(apt.getAptname());
						int color = Color.parseColor(apt.getAptcolor());
						tvTextItem.setTextColor(color);
						tvTextItem.setBackgroundDrawable(UiCommon.INSTANCE.createRoundCornerShapeDrawable(UiCommon.INSTANCE.convertDip2Pixel(1), UiCommon.INSTANCE.convertDip2Pixel(1), color));
						tagFlowLayout.addView(textTagView);
					}
				}
			}
		}
		
		convertView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Tapping the row first stores the teacher in the local database as a contact of
				// type "1", then calls showActivity with code 27 and that contact.
				ContactItem contactItem = new ContactItem();
				contactItem.setUid(teacher.getUid());
				contactItem.setHeadpicpath(teacher.getHeadpicpath());
				contactItem.setNickname(teacher.getNickname());
				contactItem.setType("1");
				db.addContact(contactItem);
				Bundle bundle = new Bundle();
				bundle.putSerializable("contact", contactItem);
				UiCommon.INSTANCE.showActivity(27,bundle);
			}
		});
		
		// The avatar has its own click listener, so tapping it runs showActivity with code 28, uid
		// and name, and the row's action does not run.
		ivHead.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("uid",teacher.getUid());
				bundle.putString("name",teacher.getNickname());
				UiCommon.INSTANCE.showActivity(28,bundle);
			}
		});
		return convertView;
	}

	/***************************************************************** 异步 *****************************************************************************/

	/**
	 * 获取老师列表
	 */
	class getTeacherLoadingListTask extends LoadingDialog<Integer, AllResponse> {
		/**
		 * Both fields are set in doInBackground and read again in onPostExecute and
		 * doStuffWithResult to choose between refresh and append.
		 */
		private int operation;
		private int page;
		/**
		 * Holds the fetched page after duplicates are removed. It stays null when the request
		 * fails or carries no data, and then doStuffWithResult changes nothing.
		 */
		private List<Teacher> tempTeachers;
		public getTeacherLoadingListTask(Context activity) {
			super(activity, false, true);
		}

		@Override
		public AllResponse doInBackground(Integer... params) {
			// params[0] is the load direction and params[1] is the current page index.
			operation = params[0];
			page = params[1];
			if (operation == DataLoadDirection.Refresh) {
				page = 0;
			} else {
				page++;
			}
			// For example, page 2 asks the server for indexes 20 to 30.
			int sindex = page * PAGE_SIZE;
			int eindex = (page + 1) * PAGE_SIZE ;
			final AllResponse response = GetApi.getTeacherListByCategory_v1(tdid, sindex,eindex);
			if (response != null && response.getCode() == 1) {
				Teacher tempTeacher = response.getEData(Teacher.class);
				if(tempTeacher != null){
					tempTeachers = tempTeacher.getEList(Teacher.class);
					if (tempTeachers != null ) {
						int count = tempTeachers.size();
						if (operation == DataLoadDirection.Refresh) {
							// On refresh the old list is cleared here, and doStuffWithResult later
							// replaces it with the new page.
							teacherList.clear();
							if (tempTeachers.size() >0 && tempTeachers.size()%PAGE_SIZE == 0) {
								canLoadMore = true;
								refresh_view.setCanPuLLUP(true);
							} else {
								canLoadMore = false;
								refresh_view.setCanPuLLUP(false);
							}
						}else{
							// Walks backwards so that remove(i) does not shift indexes still to be
							// visited, and drops any fetched teacher whose uid already appears in
							// teacherList, ignoring case.
							for (int i = tempTeachers.size() - 1; i >= 0; i--) {
								for (int j = 0; j < teacherList.size(); j++) {
									if (tempTeachers.get(i).getUid().equalsIgnoreCase(teacherList.get(j).getUid())) {
										tempTeachers.remove(i);
										break;
									}
								}
							}
						}
						// This check runs on the count the server sent, before duplicates are
						// dropped, so a full page of 10 with one duplicate keeps pull-up on.
						if (count >0 && count%PAGE_SIZE == 0) {
							canLoadMore = true;
							refresh_view.setCanPuLLUP(true);
						} else {
							canLoadMore = false;
							refresh_view.setCanPuLLUP(false);
						}
					}
				}
				// PAGE_INDEX moves only when the code is 1, so after a failed load-more the next
				// pull asks for the same page again.
				PAGE_INDEX = page;
			}
			return response;
		}

		@Override
		public void onPostExecute(AllResponse result) {
			super.onPostExecute(result);
			// Only tasks started by a pull end that pull's animation: a refresh ends with
			// refreshFinish and a load-more with loadmoreFinish.
			if(!isFirst){
				if (operation == DataLoadDirection.Refresh) {
					refresh_view.refreshFinish(0);
				} else {
					refresh_view.loadmoreFinish(0);
				}
			}else{
				isFirst = false;
			}
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			// Refresh swaps in the new list, rebuilds every row and logs an analytics event;
			// load-more adds rows only for the newly fetched teachers.
			if (result.getCode() == 1 && tempTeachers != null) {
				if (operation == DataLoadDirection.Refresh) {
					teacherList = tempTeachers;
					llTeacherList.removeAllViews();
					for (Teacher teacher : teacherList) {
						llTeacherList.addView(getTeacherItem(teacher));						
					}				
					MobclickAgent.onEvent(CategoryTeacherActivity.this, "CategoryTeachrList");
				} else {
					teacherList.addAll(tempTeachers);
					for (Teacher teacher : tempTeachers) {
						llTeacherList.addView(getTeacherItem(teacher));						
					}
				}
			}
		}
		
	}
}
