package com.calviren.dc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calviren.dc.R;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to max. setMax and setProgress
 * may be called from any thread.
 */
public class RoundProgressBar extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int roundColor;
	private int roundProgressColor;
	private float roundWidth;
	private int max;
	private int progress;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor,
				Color.rgb(0x33, 0x99, 0xff));
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth,
				3 * context.getResources().getDisplayMetrics().density);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		a.recycle();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
	}

	public synchronized void setMax(int max) {
		this.max = max;
		postInvalidate();
	}

	public synchronized void setProgress(int progress) {
		this.progress = progress > max ? max : progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float sweep;
		synchronized (this) {
			sweep = max > 0 ? 360f * progress / max : 0;
		}
		float half = roundWidth / 2;
		oval.set(half, half, getWidth() - half, getHeight() - half);

		paint.setColor(roundColor);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(roundProgressColor);
		canvas.drawArc(oval, -90, sweep, false, paint);
	}
}
