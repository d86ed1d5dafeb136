/*
 * Shows a bottom-anchored dialog with one wheel listing the given strings and reports the chosen
 * string on Confirm. The wheel's change callback keeps age_scope equal to the centered row,
 * showDialog pre-selects a row before showing, and the Confirm handler hands age_scope to the
 * listener set through setListener, then closes the dialog.
 */
package com.calviren.dc.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.calviren.dc.R;
import com.calviren.dc.widget.wheel.AbstractWheelTextAdapter;
import com.calviren.dc.widget.wheel.OnWheelChangedListener;
import com.calviren.dc.widget.wheel.OnWheelClickedListener;
import com.calviren.dc.widget.wheel.WheelView;

public class AgeWheelDialog extends Dialog implements OnWheelChangedListener,
		OnWheelClickedListener {

	private WheelView wheelView1;

	/**
	 * Strings shown on the wheel and read by the adapter; init_view reads data[0], so an empty
	 * array makes the constructor throw.
	 */
	private String[] data;

	/**
	 * Value sent on Confirm; starts as data[0] and follows the wheel through onChanged.
	 */
	private String age_scope;

	private AgeSelectListener listener;

	private Context mContext;

	public AgeWheelDialog(Context context, String[] data) {
		super(context, R.style.myDialogTheme);
		this.mContext = context;
		this.data = data;
		init_view();
	}

	/**
	 * Selects the first entry equal to age_scope ignoring case, e.g. "ABC" matches "abc"; with no
	 * match the wheel keeps its row.
	 */
	public void showDialog(String age_scope) {
		for (int i = 0; i < data.length; i++) {
			if (data[i].equalsIgnoreCase(age_scope)) {
				wheelView1.setCurrentItem(i);
				break;
			}
		}
		show();
	}

	public void setListener(AgeSelectListener listener) {
		this.listener = listener;
	}

	private void init_view() {
		View view = getLayoutInflater().inflate(R.layout.dialog_age_selecter,
				null);
		view.findViewById(R.id.tvCancl).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cancel();
					}
				});
		view.findViewById(R.id.tvConfirm).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Called with no null check, so setListener must run before Confirm is
						// tapped.
						listener.age_selected(age_scope);
						cancel();
					}

				});

		setContentView(view);

		wheelView1 = (WheelView) view.findViewById(R.id.wheelview1);
		wheelView1.setVisibleItems(5);
		wheelView1.setWheelBackground(R.drawable.wheel_bg_holo);
		wheelView1.setWheelForeground(R.drawable.wheel_val_holo);
		wheelView1.setViewAdapter(new MyWheelAdapter(mContext));
		wheelView1.addClickingListener(this);
		wheelView1.addChangingListener(this);
		age_scope = data[0];

		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
		window.setWindowAnimations(R.style.dialoganimstyle);
		// Back presses and outside taps don't close it; only the two buttons do.
		setCancelable(false);
	}

	@Override
	public void onItemClicked(WheelView wheel, int itemIndex) {
		// Moves the tapped row into selection, the same as scrolling to it.
		wheel.setCurrentItem(itemIndex);
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		int curItem = wheel.getCurrentItem();
		age_scope = data[curItem];
	}

	private class MyWheelAdapter extends AbstractWheelTextAdapter {
		protected MyWheelAdapter(Context context) {
			super(context, R.layout.wheel_item, 0);
			setItemTextResource(R.id.tvItem);
		}

		public int getItemsCount() {
			return data.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return data[index];
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			return super.getItem(index, convertView, parent);
		}
	}

	public interface AgeSelectListener {
		public void age_selected(String age_scope);
	}
}
