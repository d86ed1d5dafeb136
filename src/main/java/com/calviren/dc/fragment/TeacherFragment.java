/*
 * Shows a screen of teaching-direction tags above a paged list of teachers, with both fetched by
 * background tasks. onCreateView inflates the layout once and starts both tasks; later calls hand
 * back the same cached view. The tag task fills teacherTags and adds one tag cell per entry.
 * Tapping a cell with children expands a panel (a marker arrow plus two flow layouts) through
 * selectTab, with currentIndex tracking which cell is open; a cell without children opens another
 * screen. The teacher task fetches a page chosen from PAGE_INDEX, drops duplicates on load-more,
 * then replaces or appends rows built by getTeacherItem.
 */
package com.calviren.dc.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.activity.HomeActivity;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.Apt;
import com.calviren.dc.beans.ContactItem;
import com.calviren.dc.beans.Teacher;
import com.calviren.dc.beans.TeacherTag;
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

/**
 * The fragment-level onClick below is empty; every clickable view gets its own anonymous listener
 * instead.
 */
public class TeacherFragment extends Fragment implements View.OnClickListener {
	private View rootView;
	private HomeActivity activity;
	private LinearLayout llTagList, llTriangle, llTeacherList;
	private FlowLayout tagFlowLayout, tagFlowLayout2;
	private PullToRefreshLayout refresh_view;
	/**
	 * Index of the expanded top-level tag, or -1 while the child panel is collapsed.
	 */
	private int currentIndex = -1;
	private List<TeacherTag> teacherTags = new ArrayList<TeacherTag>();
	private List<Teacher> teacherList = new ArrayList<Teacher>();
	private ImageLoader imageLoader;
	private DisplayImageOptions options, options2;
	private Database db;
	private static final int PAGE_SIZE = 10;
	/**
	 * Last page loaded with a success code. Being static, it is shared by every instance of this
	 * class within the process.
	 */
	private static int PAGE_INDEX = 0;
	/**
	 * Recomputed for every teacher row and used to cap the nickname width.
	 */
	private int maxWidth = 0;
	private boolean canLoadMore = false;
	/**
	 * The first teacher load is not started by a pull gesture, so its completion must not call the
	 * refresh layout's finish methods.
	 */
	private boolean isFirst = true;
	/**
	 * Zero until calculateWidth first runs; after that, both sizes are cached.
	 */
	private int image_width = 0;
	private int image_height  = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (HomeActivity) activity;
		imageLoader = ImageLoader.getInstance();
		// options has no placeholder and is used for tag icons; options2 shows default130_130
		// while loading, for an empty URI and on failure, and is used for avatars. RGB_565 uses
		// two bytes per pixel and drops alpha.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		options2 = new DisplayImageOptions.Builder().showStubImage(R.drawable.default130_130).showImageForEmptyUri(R.drawable.default130_130).showImageOnFail(R.drawable.default130_130)
				.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		db = new DatabaseImpl(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The view and both fetches are created only on the first call, so returning to this
		// fragment reuses the loaded content without reloading it.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.teacher, container, false);
			setupView(rootView);
			new getTeachingDirectionSortTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			new getTeacherLoadingListTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DataLoadDirection.Refresh, PAGE_INDEX);
		}
		// The cached view may still sit in a previous container, and Android refuses to attach a
		// view that already has a parent, so it is detached first.
		ViewGroup p = (ViewGroup) rootView.getParent();
		if (p != null) {
			p.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void calculateWidth(){
		if(image_width == 0){
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int totalwidth = dm.widthPixels;
			// Three image tiles share the screen width minus 17dp, and the height keeps a 101:34
			// ratio, rounded by +0.5. For example, with 1080px and 17dp converting to 51px: width
			// = (1080-51)/3 = 343; if 101dp and 34dp convert to 303px and 102px, height =
			// 343/303*102+0.5 ≈ 115.96, which truncates to 115.
			image_width = (int)((totalwidth-UiCommon.INSTANCE.convertDip2Pixel(17))/3.0);
			image_height = (int)(((image_width * 1.0) / UiCommon.INSTANCE.convertDip2Pixel(101)*UiCommon.INSTANCE.convertDip2Pixel(34))+0.5);
		}
	}
	
	private void setupView(View view) {
		((TextView) view.findViewById(R.id.tvTitle)).setText(R.string.calviren40);
		llTagList = (LinearLayout) view.findViewById(R.id.llTagList);
		llTriangle = (LinearLayout) view.findViewById(R.id.llTriangle);
		// These tags let selectTab find marker i by the string "triangle" + i.
		view.findViewById(R.id.ivTriangle1).setTag("triangle" + 0);
		view.findViewById(R.id.ivTriangle2).setTag("triangle" + 1);
		view.findViewById(R.id.ivTriangle3).setTag("triangle" + 2);
		view.findViewById(R.id.ivTriangle4).setTag("triangle" + 3);
		view.findViewById(R.id.ivTriangle5).setTag("triangle" + 4);

		tagFlowLayout = (FlowLayout) view.findViewById(R.id.tagFlowLayout);
		tagFlowLayout.setSpec(0,0);
		tagFlowLayout2 = (FlowLayout) view.findViewById(R.id.tagFlowLayout2);

		llTeacherList = (LinearLayout) view.findViewById(R.id.llTeacherList);
		refresh_view = ((PullToRefreshLayout) view.findViewById(R.id.refresh_view));
		// Both callbacks pass the stored PAGE_INDEX. The task resets it to 0 for a refresh and
		// increments it for load-more.
		refresh_view.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				new getTeacherLoadingListTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DataLoadDirection.Refresh, PAGE_INDEX);
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				new getTeacherLoadingListTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DataLoadDirection.LoadMore, PAGE_INDEX);
			}
		});
	}

	/**
	 * Builds one tag cell. Its background is tagged "tagback" + index so clearBack can find it
	 * again, and the click handler either toggles the child panel or opens screen 22.
	 */
	private View getTagView(final TeacherTag teacherTag, final int index) {
		View view = LayoutInflater.from(activity).inflate(R.layout.teacher_tag_item, null);
		final LinearLayout llBack =(LinearLayout) view.findViewById(R.id.llBack);
		ImageView ivTag = (ImageView) view.findViewById(R.id.ivTag);
		TextView tvTag = (TextView) view.findViewById(R.id.tvTag);
		llBack.setTag("tagback" + index);
		if (!TextUtils.isEmpty(teacherTag.getIcon()))
			imageLoader.displayImage(teacherTag.getIcon(), ivTag, options);
		if (!TextUtils.isEmpty(teacherTag.getDirection())) {
			tvTag.setText(teacherTag.getDirection());
		} else {
			tvTag.setText("");
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tapping the currently open tag collapses the panel. Tapping any other tag
				// highlights it and rebuilds the panel from its children.
				if (teacherTag.getChildren() != null &&  teacherTag.getChildren().size() > 0) {
					clearBack();
					if (index == currentIndex) {
						llTriangle.setVisibility(View.GONE);
						tagFlowLayout.setVisibility(View.GONE);
						tagFlowLayout2.setVisibility(View.GONE);
						currentIndex = -1;
					} else {
						llTriangle.setVisibility(View.VISIBLE);
						tagFlowLayout.setVisibility(View.VISIBLE);
						tagFlowLayout2.setVisibility(View.VISIBLE);
						llBack.setBackgroundResource(R.drawable.circle_y);
						selectTab(teacherTag, index);
					}
				}else{
					Bundle b = new Bundle();
					b.putString("tdid", teacherTag.getTdid());
					b.putString("title", teacherTag.getDirection());
					UiCommon.INSTANCE.showActivity(22, b);
				}
				
			}
		});
		// A stored width of 320 triggers a real measurement of the display, and the result is
		// written back into the shared UiCommon.widthPixels for later calls.
		if(UiCommon.widthPixels==320){
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			UiCommon.widthPixels = dm.widthPixels;
		}
		// Each cell takes one fifth of the screen width, rounded: 1080px gives (int)(216.0+0.5) =
		// 216.
		view.setLayoutParams(new LinearLayout.LayoutParams((int)((UiCommon.widthPixels / 5.0) + 0.5), LinearLayout.LayoutParams.WRAP_CONTENT));
		return view;
	}
	/**
	 * Builds one teacher row. It fills avatar, name, level, tag icon, status, seniority,
	 * specialities and apt chips, and wires taps on the row and on the avatar.
	 */
	private View getTeacherItem(final Teacher teacher) {
		View view = LayoutInflater.from(activity).inflate(R.layout.teacher_item, null);
		CircleImageView ivHead = (CircleImageView) view.findViewById(R.id.ivHead);
		TextView tvName = (TextView) view.findViewById(R.id.tvName);
		TextView tvLV = (TextView) view.findViewById(R.id.tvLV);
		final ImageView ivTag = (ImageView) view.findViewById(R.id.ivTag);
		TextView tvInclass = (TextView) view.findViewById(R.id.tvInclass);
		TextView tvTeachYears = (TextView) view.findViewById(R.id.tvTeachYears);
		TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
		FlowLayout tagFlowLayout = (FlowLayout) view.findViewById(R.id.tagFlowLayout);

		if (!TextUtils.isEmpty(teacher.getHeadpicpath()))
			imageLoader.displayImage(teacher.getHeadpicpath(), ivHead, options2);
		else
			ivHead.setImageResource(R.drawable.default130_130);
		
		if(UiCommon.widthPixels==320){
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			UiCommon.widthPixels = dm.widthPixels;
		}
		// The nickname may use the screen width minus 207dp.
		maxWidth = UiCommon.widthPixels - UiCommon.INSTANCE.convertDip2Pixel(207);
		if (!TextUtils.isEmpty(teacher.getNickname())) {
			tvName.setMaxWidth(maxWidth);
			tvName.setText(teacher.getNickname());
			tvName.getPaint().setFakeBoldText(true);
		} else
			tvName.setText("");
		// A missing level is shown as Lv.1.
		if (!TextUtils.isEmpty(teacher.getLevel()))
			tvLV.setText("Lv." + teacher.getLevel());
		else
			tvLV.setText("Lv." + 1);
		if (!TextUtils.isEmpty(teacher.getIcon())) {
			ivTag.setVisibility(View.VISIBLE);
			imageLoader.displayImage(teacher.getIcon(), ivTag, options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String arg0, View arg1) {
				}

				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
				}

				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap loadedImage) {
					// scale the tag icon to a fixed height of 14dp, keeping its aspect ratio
					float ratio = (float) UiCommon.INSTANCE.convertDip2Pixel(14) / (float) loadedImage.getHeight();
					float tempWidth = ratio * ((float) loadedImage.getWidth());
					LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams((int) tempWidth, UiCommon.INSTANCE.convertDip2Pixel(14));
					layout_params.setMargins(UiCommon.INSTANCE.convertDip2Pixel(4), UiCommon.INSTANCE.convertDip2Pixel(2), 0, 0);
					ivTag.setLayoutParams(layout_params);
				}

				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
				}
			});
		} else {
			ivTag.setVisibility(View.GONE);
		}
		// The in-class label appears only when both idlestatus and onlinestatus equal "1"
		// (case-insensitive).
		if (!TextUtils.isEmpty(teacher.getIdlestatus()) && "1".equalsIgnoreCase(teacher.getIdlestatus()) && !TextUtils.isEmpty(teacher.getOnlinestatus()) && "1".equalsIgnoreCase(teacher.getOnlinestatus())) {
			tvInclass.setVisibility(View.VISIBLE);
		} else {
			tvInclass.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(teacher.getSeniority())) {
			tvTeachYears.setText(activity.getString(R.string.calviren39, teacher.getSeniority()));
		} else {
			tvTeachYears.setText(activity.getString(R.string.calviren39, "0"));
		}
		// Joins the specialities with commas and no trailing comma: [a, b, c] becomes "a,b,c". An
		// empty or null list hides the text view.
		if (teacher.getSpelist() != null && teacher.getSpelist().size() > 0) {
			String spe = "";
			for (int i = 0; i < teacher.getSpelist().size(); i++) {
				if (i != teacher.getSpelist().size() - 1) {
					spe += teacher.getSpelist().get(i) + ",";
				} else {
					spe += teacher.getSpelist().get(i);
				}
			}
			tvContent.setText(spe);
		} else {
			tvContent.setVisibility(View.GONE);
		}

		// Each apt with a non-empty name becomes a text chip in this row's own FlowLayout. When a
		// colour string is present, Color.parseColor throws IllegalArgumentException if it is
		// malformed.
		if (teacher.getAptlist() != null && teacher.getAptlist().size() > 0) {
			List<Apt> aptList = teacher.getAptEList(Apt.class);
			if (aptList != null) {
				for (Apt apt : aptList) {
					if (!TextUtils.isEmpty(apt.getAptname()) && !TextUtils.isEmpty(apt.getAptname())) {
						View textTagView = LayoutInflater.from(activity).inflate(R.layout.tag_text_item, null);
						TextView tvTextItem = (TextView) textTagView.findViewById(R.id.tvTextItem);
						tvTextItem.setText(apt.getAptname());
						if (!TextUtils.isEmpty(apt.getAptcolor())) {
							int color = Color.parseColor(apt.getAptcolor());
							tvTextItem.setTextColor(color);
							tvTextItem.setBackgroundDrawable(UiCommon.INSTANCE.createRoundCornerShapeDrawable(UiCommon.INSTANCE.convertDip2Pixel(1), UiCommon.INSTANCE.convertDip2Pixel(1), color));
						}
						tagFlowLayout.addView(textTagView);
					}
				}
			}
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Acts only when a user is signed in and the teacher is not that user. It stores
				// the teacher as a contact of type "1" and then opens screen 27 with that contact.
				if (UiCommon.user != null && !UiCommon.user.getUid().equalsIgnoreCase(teacher.getUid())) {
					ContactItem contactItem = new ContactItem();
					contactItem.setUid(teacher.getUid());
					contactItem.setHeadpicpath(teacher.getHeadpicpath());
					contactItem.setNickname(teacher.getNickname());
					contactItem.setType("1");
					db.addContact(contactItem);
					Bundle b = new Bundle();
					b.putSerializable("contact", contactItem);
					UiCommon.INSTANCE.showActivity(27, b);
				}
			}
		});
		// The avatar has its own listener, so a tap on it opens screen 28 with uid and name
		// instead of the row action, whether or not anyone is signed in.
		ivHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Bundle b = new Bundle();
				b.putString("uid", teacher.getUid());
				b.putString("name", teacher.getNickname());
				UiCommon.INSTANCE.showActivity(28, b);
			}
		});
		return view;
	}

	/**
	 * Resets the background of each top-level tag cell to circle_c by looking it up through the
	 * tag it received in getTagView.
	 */
	private void clearBack(){
		for(int i = 0;i<llTagList.getChildCount();i++){
			View view = llTagList.findViewWithTag("tagback" + i);
			if(view!=null)
				view.setBackgroundResource(R.drawable.circle_c);
		}
	}
	/**
	 * Shows only marker index and uses INVISIBLE for the others, so they keep their space. It then
	 * rebuilds both flow layouts from the tag's children.
	 */
	private void selectTab(final TeacherTag teacherTag, int index) {
		for (int i = 0; i < llTriangle.getChildCount(); i++) {
			View view = llTriangle.findViewWithTag("triangle" + i);
			if (index == i) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.INVISIBLE);
			}
		}
		final List<TeacherTag> children = teacherTag.getChildrenEList(TeacherTag.class);
		if (children != null) {
			tagFlowLayout.removeAllViews();
			tagFlowLayout2.removeAllViews();
			for (int i = 0; i < children.size(); i++) {
				
				// A child with a remark and an icon becomes an image tile that opens screen 22
				// with its tdid, direction and remark; a child with a remark but no icon adds no
				// view. A child without a remark becomes a nested tag cell in tagFlowLayout2.
				if (!TextUtils.isEmpty(children.get(i).getRemark())){
					final TeacherTag child= children.get(i);
					if (!TextUtils.isEmpty(children.get(i).getIcon())){
						calculateWidth();
						 View imageTagView = LayoutInflater.from(activity).inflate(R.layout.tag_image_item, null);
						 ImageView image = (ImageView) imageTagView.findViewById(R.id.ivBrand);
						 imageLoader.displayImage(children.get(i).getIcon(), image,options);
						 imageTagView.setLayoutParams(new LinearLayout.LayoutParams(image_width, image_height));
						 tagFlowLayout.addView(imageTagView);
						 imageTagView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Bundle b = new Bundle();
								b.putString("tdid", child.getTdid());
								b.putString("title", teacherTag.getDirection());
								b.putString("barnd", child.getDirection());
								b.putString("content", child.getRemark());
								UiCommon.INSTANCE.showActivity(22, b);
							}
						 });
					}
					// Each remark child hides tagFlowLayout2 and each remark-less child hides
					// tagFlowLayout, undoing the caller's showing of both, so children of a single
					// kind leave only their own layout visible.
					tagFlowLayout2.setVisibility(View.GONE);
				}else{
					View view = getTagView(children.get(i), i);
					tagFlowLayout2.addView(view);
					tagFlowLayout.setVisibility(View.GONE);
				}
			}
		}
		// Recorded so that a second tap on the same tag collapses the panel.
		currentIndex = index;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause, so page time is counted only while the fragment is
		// resumed.
		MobclickAgent.onPageStart("TeacherFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TeacherFragment");
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * Fetches the tag tree on a worker thread into teacherTags, then adds one cell per entry to
	 * llTagList. Only response code 1 is handled.
	 */
	class getTeachingDirectionSortTask extends LoadingDialog<Void, AllResponse> {

		public getTeachingDirectionSortTask(Context activity) {
			super(activity, false, true);
		}

		@Override
		public AllResponse doInBackground(Void... params) {
			AllResponse allResponse = GetApi.getTeachingDirectionSort();
			if (allResponse.getCode() == 1) {
				TeacherTag tempTeacherTag = allResponse.getEData(TeacherTag.class);
				if (tempTeacherTag != null) {
					teacherTags = tempTeacherTag.getEList(TeacherTag.class);
				}
			}
			return allResponse;
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			if (result.getCode() == 1) {
				if (teacherTags != null && teacherTags.size() > 0) {
					for (int i = 0; i < teacherTags.size(); i++) {
						View view = getTagView(teacherTags.get(i), i);
						llTagList.addView(view);
					}
				}
			}
		}
	}

	/**
	 * The fields are set in doInBackground and read later in onPostExecute and doStuffWithResult;
	 * each task instance serves one load.
	 */
	class getTeacherLoadingListTask extends LoadingDialog<Integer, AllResponse> {
		private int operation;
		private int page;
		private List<Teacher> tempTeachers;

		public getTeacherLoadingListTask(Context activity) {
			super(activity, false, true);
		}

		@Override
		public AllResponse doInBackground(Integer... params) {
			// operation 1 = refresh from the first page, otherwise load the next page
			operation = params[0];
			page = params[1];
			// A refresh always fetches page 0, and load-more fetches the page after the one passed
			// in. For page 2 the request range is 20 to 30.
			if (operation == DataLoadDirection.Refresh) {
				page = 0;
			}else{
				page++;
			}
			int sindex = page * PAGE_SIZE;
			int eindex = (page + 1) * PAGE_SIZE;
			AllResponse allResponse = GetApi.getTeacherLoadingList_v1(sindex, eindex);
			if (allResponse.getCode() == 1) {
				Teacher tempTeacher = allResponse.getEData(Teacher.class);
				if (tempTeacher != null) {
					tempTeachers = tempTeacher.getEList(Teacher.class);
					if (tempTeachers != null) {
						// count is taken before duplicate removal, so the pull-up decision below
						// sees the page as the server sent it.
						int count = tempTeachers.size();
						// On refresh, the old list is emptied here, and doStuffWithResult later
						// replaces it with the new page.
						if (operation == DataLoadDirection.Refresh) {
							teacherList.clear();
							if(tempTeachers.size() > 0 && tempTeachers.size() % PAGE_SIZE == 0){
								canLoadMore = true;
								refresh_view.setCanPuLLUP(true);
							}else{
								canLoadMore = false;
								refresh_view.setCanPuLLUP(false);
							}
						}else{
							// Walks backwards so that removing index i does not shift entries not
							// yet checked. An incoming teacher is dropped when its uid matches an
							// existing one, ignoring case.
							for(int i = tempTeachers.size()-1;i>=0;i--){
								for(int j = 0;j<teacherList.size();j++){
									if(tempTeachers.get(i).getUid().equalsIgnoreCase(teacherList.get(j).getUid())){
										tempTeachers.remove(i);
										break;
									}
								}
							}
						}
						// Pull-up is judged again on the page as the server sent it. It stays
						// enabled only when a non-empty page is a whole multiple of PAGE_SIZE, so a
						// full page with duplicates removed still lets the next page load.
						if(count > 0 && count % PAGE_SIZE == 0){
							canLoadMore = true;
							refresh_view.setCanPuLLUP(true);
						}else{
							canLoadMore = false;
							refresh_view.setCanPuLLUP(false);
						}
					}
				}
				// Advanced only on a success code, so after a failed load-more the next pull-up
				// asks for the same page again.
				PAGE_INDEX = page;
			}
			return allResponse;
		}

		@Override
		public void onPostExecute(AllResponse result) {
			super.onPostExecute(result);
			// Later loads end the refresh or load-more animation that their gesture started, while
			// the first, gesture-less load only clears isFirst.
			if (!isFirst) {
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
			// A refresh swaps in the fetched list and rebuilds every row. Load-more appends only
			// the de-duplicated new teachers and their rows.
			if (result.getCode() == 1 && tempTeachers != null) {
				if (operation == DataLoadDirection.Refresh) {
					teacherList = tempTeachers;
					llTeacherList.removeAllViews();
					for (Teacher teacher : teacherList) {
						llTeacherList.addView(getTeacherItem(teacher));
					}
					// The analytics event is sent only for refreshes, including the first load.
					MobclickAgent.onEvent(activity, "TeacherListRefresh");
				} else {
					teacherList.addAll(tempTeachers);
					for (Teacher teacher : tempTeachers) {
						llTeacherList.addView(getTeacherItem(teacher));
					}
				}
			}
		}
	}

	@Override
	public void onClick(View arg0) {
	}

}
