/*
 * Shows each country's name in a recycled row and makes the tick visible only on the row whose
 * code equals selectKey, ignoring case.
 */
package com.calviren.dc.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.beans.Natiionality;

import java.util.List;

/**
 * 国籍列表，选中的国籍打勾
 */
public class SelectNationalityAdatper extends ListAdapter<Natiionality> {

	private String selectKey;

	class ViewHolder {
		TextView tvName;
		ImageView img;
	}

	public SelectNationalityAdatper(Activity context) {
		super(context);
	}

	/**
	 * The new key takes effect on the next redraw; this setter does not call notifyDataSetChanged.
	 */
	public void setSelectKey(String selectKey) {
		this.selectKey = selectKey;
	}

	public List<Natiionality> getList() {
		return mList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when none is recycled, and its two views are cached in the tag,
		// which saves repeated findViewById calls.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.nationality_item, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Natiionality natiionality = mList.get(position);
		holder.tvName.setText(natiionality.getName());
		// A null code never matches. INVISIBLE, unlike GONE, keeps the tick's space, so rows line
		// up whether they are ticked or not.
		if (natiionality.getCode() != null && natiionality.getCode().equalsIgnoreCase(selectKey)) {
			holder.img.setVisibility(View.VISIBLE);
		} else {
			holder.img.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

}
