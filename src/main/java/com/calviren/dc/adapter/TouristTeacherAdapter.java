/*
 * Binds each VisitorTeacher in the inherited list to a row inflated from fragment_teacher_item.
 * Each row gets a background banner and a round head picture through the shared Universal Image
 * Loader, and its text fields are filled from the bean. Rows are recycled through a ViewHolder
 * stored as the view tag, so every view is set on every call. When a bean value is null or empty,
 * the view gets an empty string or a default drawable, so a reused row never keeps the previous
 * teacher's data.
 */
package com.calviren.dc.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.beans.VisitorTeacher;
import com.calviren.dc.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TouristTeacherAdapter extends ListAdapter<VisitorTeacher>
{
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Used for the head picture: one default drawable stands in while loading, for an empty URI
	 * and on failure. RGB_565 stores two bytes per pixel instead of the four of ARGB_8888.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.default130_130)
			.showImageForEmptyUri(R.drawable.default130_130)
			.showImageOnFail(R.drawable.default130_130).cacheInMemory(true)
			.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * Used for the background banner, with its own default drawable for the loading, empty-URI and
	 * failure states.
	 */
	private DisplayImageOptions options2 = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.default500_200)
			.showImageForEmptyUri(R.drawable.default500_200)
			.showImageOnFail(R.drawable.default500_200).cacheInMemory(true)
			.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	public TouristTeacherAdapter(Activity activity)
	{
		super(activity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		// Only a fresh row pays for inflation and the findViewById lookups; a recycled row takes
		// the holder already stored in its tag.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.fragment_teacher_item, null);
			holder = new ViewHolder();
			holder.ivBackground = (ImageView) convertView
					.findViewById(R.id.ivBackground);
			holder.tvTag = (TextView) convertView.findViewById(R.id.tvTag);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvLv = (TextView) convertView.findViewById(R.id.tvLv);
			holder.tvSchool = (TextView) convertView
					.findViewById(R.id.tvSchool);
			holder.tvStudentNum = (TextView) convertView
					.findViewById(R.id.tvStudentNum);
			holder.tvTeachTime = (TextView) convertView
					.findViewById(R.id.tvTeachTime);
			holder.tvContent = (TextView) convertView
					.findViewById(R.id.tvContent);
			holder.ivHead = (CircleImageView) convertView
					.findViewById(R.id.ivHead);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// position must be a valid index into mList; no bounds check is made here.
		VisitorTeacher teacher = mList.get(position);

		// Setting the default drawable when the URL is null or empty stops a recycled row from
		// keeping the previous teacher's picture.
		if (!TextUtils.isEmpty(teacher.getBackground()))
			imageLoader.displayImage(teacher.getBackground(),
					holder.ivBackground, options2);
		else
			holder.ivBackground.setImageResource(R.drawable.default500_200);
		if (!TextUtils.isEmpty(teacher.getNickname()))
			holder.tvName.setText(teacher.getNickname());
		else
			holder.tvName.setText("");
		// The level gets a prefix, so "3" shows as "Lv.3". An empty level shows nothing rather
		// than a bare "Lv.".
		if (!TextUtils.isEmpty(teacher.getLevel()))
			holder.tvLv.setText("Lv." + teacher.getLevel());
		else
			holder.tvLv.setText("");
		if (!TextUtils.isEmpty(teacher.getSchool()))
			holder.tvSchool.setText(teacher.getSchool());
		else
			holder.tvSchool.setText("");
		// Student count and seniority are formatted through the string resources calviren18 and
		// calviren60, with "0" passed when the value is null or empty, so these two lines are
		// never blank.
		if (!TextUtils.isEmpty(teacher.getStudentsnum()))
			holder.tvStudentNum.setText(mContext.getString(R.string.calviren18,
					teacher.getStudentsnum()));
		else
			holder.tvStudentNum.setText(mContext.getString(R.string.calviren18,
					"0"));
		if (!TextUtils.isEmpty(teacher.getSeniority()))
			holder.tvTeachTime.setText(mContext.getString(R.string.calviren60,
					teacher.getSeniority()));
		else
			holder.tvTeachTime.setText(mContext.getString(R.string.calviren60,
					"0"));
		if (!TextUtils.isEmpty(teacher.getRemark()))
			holder.tvContent.setText(teacher.getRemark());
		else
			holder.tvContent.setText("");
		if (!TextUtils.isEmpty(teacher.getTag()))
			holder.tvTag.setText(teacher.getTag());
		else
			holder.tvTag.setText("");
		if (!TextUtils.isEmpty(teacher.getHeadpicpath()))
			imageLoader.displayImage(teacher.getHeadpicpath(), holder.ivHead,
					options);
		else
			holder.ivHead.setImageResource(R.drawable.default130_130);
		return convertView;
	}

	/**
	 * Caches a row's child views so getView avoids repeated findViewById lookups on recycled rows.
	 */
	class ViewHolder
	{
		TextView tvTag, tvName, tvLv, tvSchool, tvStudentNum, tvTeachTime,
				tvContent;
		CircleImageView ivHead;
		ImageView ivBackground;
	}
}
